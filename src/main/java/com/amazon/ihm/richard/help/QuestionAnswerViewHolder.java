/*
 * Holds the question and answer views of one list row. bind renders both strings as HTML and makes
 * links in the answer tappable, with email addresses auto-linked only when the device can handle
 * an email intent.
 */
package com.amazon.ihm.richard.help;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AndroidUtils;

public class QuestionAnswerViewHolder extends RecyclerView.ViewHolder {
    private final TextView questionText;
    private final TextView answerText;

    public QuestionAnswerViewHolder(View itemView) {
        super(itemView);
        // The views are looked up once per holder, so later bind calls on a reused row skip the
        // search.
        this.questionText = ButterKnife.findById(itemView, R.id.question);
        this.answerText = ButterKnife.findById(itemView, R.id.answer);
    }

    public void bind(String question, String answer) {
        questionText.setText(Html.fromHtml(question));

        answerText.setText(Html.fromHtml(answer));

        // Enable email links when device supports it
        answerText.setAutoLinkMask(
                AndroidUtils.canHandleEmailIntent(itemView.getContext())
                        ? Linkify.EMAIL_ADDRESSES
                        : 0);
        // LinkMovementMethod lets taps on links in the answer text, such as HTML anchors, be
        // followed.
        answerText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
