package com.amazon.ihm.richard;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.help.HelpContentNode;
import com.amazon.ihm.richard.help.QuestionAnswerAdapter;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows one help node under a given title. The node is the cached help category whose short name
 * is the node id (as the receipt and payment "learn more" links find theirs), shown as its
 * question and answer pairs. With no such category the page stays empty.
 */
public class HelpNodeViewerFragment extends RichardFragmentBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelpNodeViewerFragment.class);

    private static final String ARG_NODE_ID = "NodeId";
    private static final String ARG_TITLE = "Title";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.help_questions_and_answers_container, container, false);
        final RecyclerView recyclerView = ButterKnife.findById(rootView, R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final String nodeId = getArguments().getString(ARG_NODE_ID);
        List<String> questions = Collections.emptyList();
        List<String> answers = Collections.emptyList();
        for (HelpContentNode node : RichardApplication.fromContext(getContext())
                .getHelpContentCacheManager()
                .getContent()) {
            if (nodeId.equals(node.getMetricName())) {
                questions = node.getQuestions();
                answers = node.getAnswers();
                break;
            }
        }
        if (questions.isEmpty()) {
            LOGGER.warn("No help content for node {}", nodeId);
        }
        recyclerView.setAdapter(new QuestionAnswerAdapter(questions, answers));

        return rootView;
    }

    @Override
    public int getHeader() {
        return getArguments().getInt(ARG_TITLE);
    }

    /**
     * Builds a {@link HelpNodeViewerFragment}; the node id is required.
     */
    public static final class Builder {
        private String nodeId;
        @StringRes
        private int title;

        private Builder() {
        }

        public Builder withNodeId(final String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        /**
         * @param title the string resource shown as the page title
         */
        public Builder withTitle(@StringRes final int title) {
            this.title = title;
            return this;
        }

        public HelpNodeViewerFragment build() {
            final Bundle args = new Bundle();
            args.putString(ARG_NODE_ID, Preconditions.checkNotNull(nodeId, "nodeId"));
            args.putInt(ARG_TITLE, title);

            final HelpNodeViewerFragment fragment = new HelpNodeViewerFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
