/*
 * Shows the help screen: the cached help categories followed by legal-information and contact-us
 * rows, and navigates to the matching screen on a tap. The list is built once per view from
 * whatever the shared HelpContentCacheManager holds at onCreateView. Each resume opens a screen
 * metric event that the next pause records. Each tap records a clickstream event named after the
 * chosen row.
 */
package com.amazon.ihm.richard.help;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.LegalFragment;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.customerservice.ContactUsFragment;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.util.HorizontalDividerItemDecoration;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpFragment extends RichardFragmentBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelpFragment.class);
    private MetricEvent metricEvent;
    private MetricsFactory metricsFactory;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    private HelpContentCacheManager helpContentCacheManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RichardApplication application = RichardApplication.fromContext(getContext());
        this.metricsFactory = application.getMetricsFactory();
        this.helpContentCacheManager = application.getHelpContentCacheManager();
        this.clickstreamMetricsHelper = application.getClickstreamMetricsHelper();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.help, container, false);
        ButterKnife.bind(this, view);

        final RecyclerView recyclerView = ButterKnife.findById(view, R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // The adapter copies the cache content now. If the cache is still empty, only the legal
        // and contact-us rows appear until the view is created again.
        recyclerView.setAdapter(new HelpFragmentAdapter(helpContentCacheManager.getContent(), new HelpFragment.HelpCategoryOnClickListener()));
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration(getContext(), 14));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause: the event opened here is recorded and cleared there, so each
        // visible period yields one event.
        this.metricEvent = this.metricsFactory.createMetricEvent("IhmRichard-prod", "Help");
    }

    @Override
    public void onPause() {
        super.onPause();
        recordMetric();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound view references once the view is gone, while the fragment itself may
        // live on.
        ButterKnife.unbind(this);
    }

    private void recordMetric() {
        // Guards against a pause without a matching resume, and against recording the same event
        // twice.
        if (this.metricEvent == null) {
            return;
        }
        this.metricsFactory.record(this.metricEvent);
        this.metricEvent = null;
    }

    @Override
    public int getHeader() {
        return R.string.help_title;
    }

    /**
     * Turns the adapter's row taps into a clickstream metric plus navigation to the chosen screen.
     */
    private class HelpCategoryOnClickListener implements HelpFragmentAdapter.HelpCategoryOnClickListener {

        @Override
        public void onContactUsClick() {
            emitCategoryMetricEvent("ContactUs");
            navigateTo(new ContactUsFragment());
        }

        @Override
        public void onLegalInformationClick() {
            emitCategoryMetricEvent("LegalInformation");
            navigateTo(new LegalFragment());
        }

        @Override
        public void onCategoryClick(final HelpContentNode helpContentNode) {
            LOGGER.debug("Opening Q&A for title: {}", helpContentNode.getCategoryName());

            final String metricName = helpContentNode.getMetricName();
            // The short name may be empty text. The tap still navigates; only the metric is
            // skipped.
            if (Strings.isNullOrEmpty(metricName)) {
                LOGGER.warn("Metric name is missing");
            } else {
                emitCategoryMetricEvent(metricName);
            }

            // The destination receives the category's parallel question and answer lists and its
            // raw, unformatted name.
            navigateTo(QuestionAnswerFragment.newInstance(helpContentNode.getQuestions(), helpContentNode.getAnswers(), helpContentNode.getCategoryName()));
        }

    }

    /**
     * action serves as both the event's action and its counter name, with a count of 1 per tap.
     */
    private void emitCategoryMetricEvent(final String action) {
        final ClickStreamMetricsEvent clickStreamMetricsEvent = clickstreamMetricsHelper.createAppEvent("Help", action);
        clickStreamMetricsEvent.addCounter(action, 1.0);
        clickstreamMetricsHelper.recordClickstreamMetricEvent(clickStreamMetricsEvent);
    }
}
