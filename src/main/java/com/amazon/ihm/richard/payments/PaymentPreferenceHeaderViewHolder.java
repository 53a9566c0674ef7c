/*
 * Fills the payment preference header with a prompt and a learn-more line. The linked part of that
 * line opens the help FAQ node whose metric name is "PaymentsAndReceipts". The prompt, link text
 * and optional suffix all come from FeatureHelper, given the feature manager.
 */
package com.amazon.ihm.richard.payments;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.help.HelpContentNode;
import com.amazon.ihm.richard.help.QuestionAnswerFragment;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;
import com.amazon.ihm.richard.util.LinkSpan;
import com.amazon.ihm.richard.util.SpanUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentPreferenceHeaderViewHolder extends HeaderRecyclerViewAdapter.HeaderViewHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentPreferenceHeaderViewHolder.class);

    @Bind(R.id.payment_preference_prompt)
    TextView headerTextView;
    @Bind(R.id.payment_preference_learn_more)
    TextView learnMoreTextView;
    private boolean isFirstTimeFlow;
    private FeatureManager featureManager;

    public PaymentPreferenceHeaderViewHolder(View view, boolean isFirstTimeFlow, FeatureManager featureManager) {
        super(view);
        this.isFirstTimeFlow = isFirstTimeFlow;
        this.featureManager = featureManager;
    }

    public void bind() {
        // Field binding must run before headerTextView and learnMoreTextView are used below.
        ButterKnife.bind(this, itemView);

        LinkSpan learnMoreSpan = new LinkSpan(itemView.getContext(), R.color.link, false) {
            @Override
            public void onClick(View view) {
                // Scans the cached help content for the payments node; if no node matches, the
                // click does nothing.
                for (HelpContentNode node : RichardApplication.fromContext(itemView.getContext())
                        .getHelpContentCacheManager()
                        .getContent()) {
                    if (!"PaymentsAndReceipts".equals(node.getMetricName())) {
                        continue;
                    }

                    // loadFragment exists only on RichardActivity, so the item view's context must
                    // be one.
                    if (!(itemView.getContext() instanceof RichardActivity)) {
                        AndroidUtils.dCheck(LOGGER, "Not running in RichardActivity - can't route to FAQ.");
                        return;
                    }

                    RichardActivity activity = (RichardActivity) itemView.getContext();
                    // The click can arrive after the activity stops being usable, so the fragment
                    // is loaded only when the validity check passes.
                    if (!AndroidUtils.isActivityValid(activity)) {
                        LOGGER.error("Activity not valid while handling 'eligible card' click.");
                        return;
                    }

                    // The first-time flag received from the adapter is passed on to the FAQ
                    // fragment.
                    activity.loadFragment(QuestionAnswerFragment.newInstance(node.getQuestions(),
                            node.getAnswers(),
                            node.getCategoryName(), 0, isFirstTimeFlow));
                    // Stops at the first matching node, so only one fragment is loaded.
                    break;
                }
            }
        };

        SpannableStringBuilder subheaderStringBuilder = new SpannableStringBuilder();
        // All of the button text becomes the clickable span.
        subheaderStringBuilder.append(SpanUtils.createSpannedFrom(FeatureHelper.getCashInAppButtonText(featureManager, itemView.getContext()), learnMoreSpan));
        String suffix = FeatureHelper.getCashInAppSuffixText(featureManager);
        // The suffix is appended after a space only when it is non-empty; for example, button
        // "Learn more" and suffix "X" give "Learn more X", with only "Learn more" linked.
        if (!TextUtils.isEmpty(suffix)) {
            subheaderStringBuilder.append(" ");
            subheaderStringBuilder.append(suffix);
        }

        learnMoreTextView.setText(subheaderStringBuilder);
        // Without LinkMovementMethod, the span would not receive clicks.
        learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
        headerTextView.setText(FeatureHelper.getCashInAppPrefixText(featureManager, itemView.getContext()));
    }
}
