/*
 * Shows one row per question, binding each question with the answer at the same index of the
 * parallel answers list. Every position uses view type 1, which is the only type
 * onCreateViewHolder inflates; any other type, or a holder of another class, is reported through
 * AndroidUtils.dCheck.
 */
package com.amazon.ihm.richard.help;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AndroidUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionAnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuestionAnswerAdapter.class);

    private final List<String> questions;
    private final List<String> answers;

    public QuestionAnswerAdapter(final List<String> questions, final List<String> answers) {
        // The lists are kept as given. answers must be at least as long as questions, since the
        // row count comes from questions and each row reads answers at the same index.
        this.questions = questions;
        this.answers = answers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        switch (viewType) {
        case 1:
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_content_question_answer_viewholder, parent, false);
            return new QuestionAnswerViewHolder(itemView);
        default:
            AndroidUtils.dCheck(LOGGER, "Unexpected view type: " + viewType);
            return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (!(holder instanceof QuestionAnswerViewHolder)) {
            AndroidUtils.dCheck(LOGGER, "Unexpected view type: " + holder);
            return;
        }

        // Example: with questions [Q1,Q2] and answers [A1,A2], position 1 binds Q2 with A2.
        final String question = this.questions.get(position);
        final String answer = this.answers.get(position);
        ((QuestionAnswerViewHolder) holder).bind(question, answer);
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // The single row kind; it must match the only case in onCreateViewHolder.
        return 1;
    }
}
