/*
 * Shows a scrollable list of question and answer pairs and records how long the screen stays
 * visible. The newInstance overloads chain down to the five-argument one, which packs everything
 * into the arguments Bundle, and later lifecycle methods read only that Bundle. onCreate fetches
 * the metrics factory and modal flag, and onCreateView builds the list from the stored questions
 * and answers. Each onResume opens a fresh MetricEvent with a running timer, and the following
 * onPause stops and records it, so each visible stretch yields exactly one event.
 */
package com.amazon.ihm.richard.help;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Question and answer fragment
 */
public class QuestionAnswerFragment extends RichardFragmentBase {

    /**
     * This key holds the header text itself, which getHeaderString parses as HTML.
     */
    private static final String KEY_HEADER = "title";
    /**
     * These keys are the only link between newInstance, which writes the Bundle, and the lifecycle
     * methods that read it back, so each one must match on both sides.
     */
    private static final String KEY_INITIAL_SCROLL_POSITION = "index";
    private static final String KEY_QUESTION = "question";
    private static final String KEY_ANSWER = "answer";
    private static final String KEY_IS_MODAL = "IsModal";

    /**
     * Stays false unless onCreate finds arguments carrying the flag.
     */
    private boolean isModal;
    private MetricsFactory metricsFactory;
    /**
     * Non-null only between onResume and the next recordMetric; null means no event is open.
     */
    private MetricEvent metricEvent;

    public static QuestionAnswerFragment newInstance(
            List<String> questions,
            List<String> answers,
            String header) {
        // Scroll position 0 means onCreateView leaves the list at its top.
        return newInstance(questions, answers, header, 0);
    }

    /**
     * Creates a new instance of the question answer fragment.
     *
     * @param questions                the list of questions that will be displayed in order.
     * @param answers                  the list of answers that will be displayed and matched to {@code questions}.
     * @param header                   the header string used as the title of this fragment.
     * @param initialScrollPosition    the initial scroll position of the question answer list view.
     * @return an instance of QuestionAnswerFragment
     */
    public static QuestionAnswerFragment newInstance(
            List<String> questions,
            List<String> answers,
            String header,
            int initialScrollPosition) {
        return newInstance(questions, answers, header, initialScrollPosition, false);
    }

    public static QuestionAnswerFragment newInstance(
            List<String> questions,
            List<String> answers,
            String header,
            int initialScrollPosition,
            boolean isModal) {
        // Lists.newArrayList builds a new ArrayList because putStringArrayList accepts only that
        // type, so later changes to the caller's lists are not seen here.
        Bundle args = new Bundle();
        args.putString(KEY_HEADER, header);
        args.putStringArrayList(KEY_QUESTION, Lists.newArrayList(questions));
        args.putStringArrayList(KEY_ANSWER, Lists.newArrayList(answers));
        args.putInt(KEY_INITIAL_SCROLL_POSITION, initialScrollPosition);
        args.putBoolean(KEY_IS_MODAL, isModal);

        QuestionAnswerFragment fragment = new QuestionAnswerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getHeaderString() {
        // Parsing and then calling toString drops the markup, so a header of "<b>Billing</b>"
        // comes back as "Billing".
        return Html.fromHtml(getArguments().getString(KEY_HEADER)).toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume uses this factory, which is fetched once here and never replaced.
        metricsFactory = RichardApplication.fromContext(getContext()).getMetricsFactory();
        Bundle args = getArguments();
        if (args != null) {
            isModal = args.getBoolean(KEY_IS_MODAL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "HelpQuestionAnswer");
        // The counter is keyed by the raw header string, so the markup-free text from
        // getHeaderString is not what appears in the metric.
        metricEvent.addCounter(getArguments().getString(KEY_HEADER), 1);
        metricEvent.startTimer("DwellTime");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the event here pairs each onResume with one recorded event.
        recordMetric();
    }

    private void recordMetric() {
        // Without an open event, for example after a second pause with no resume between, the
        // method does nothing.
        if (metricEvent == null) {
            return;
        }
        metricEvent.stopTimer("DwellTime");
        metricsFactory.record(metricEvent);
        // Clearing the field stops the same event from being recorded twice.
        metricEvent = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.help_questions_and_answers_container, container, false);
        RecyclerView recyclerView = ButterKnife.findById(rootView, R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        QuestionAnswerAdapter adapter = new QuestionAnswerAdapter(
                getArguments().getStringArrayList(KEY_QUESTION),
                getArguments().getStringArrayList(KEY_ANSWER));
        recyclerView.setAdapter(adapter);

        int initialScrollPosition = getArguments().getInt(KEY_INITIAL_SCROLL_POSITION, 0);
        // Only positive positions scroll; 0 or a negative value keeps the default top position.
        if (initialScrollPosition > 0) {
            recyclerView.getLayoutManager().scrollToPosition(initialScrollPosition);
        }

        return rootView;
    }

    @Override
    public boolean isModal() {
        return isModal;
    }

    @Override
    public int getHeader() {
        return 0;
    }
}
