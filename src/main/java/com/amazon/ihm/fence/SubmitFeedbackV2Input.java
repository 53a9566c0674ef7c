/*
 * Input for submitting feedback text together with message metadata.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;

public class SubmitFeedbackV2Input {

    private final String feedback;
    private final FeedbackMessageMetadata messageMetadata;

    public SubmitFeedbackV2Input(
            final String feedback,
            final FeedbackMessageMetadata messageMetadata) {
        this.feedback = feedback;
        this.messageMetadata = messageMetadata;
    }

    public String getFeedback() {
        return feedback;
    }

    public FeedbackMessageMetadata getMessageMetadata() {
        return messageMetadata;
    }

    /**
     * Records the feedback's length instead of its text, keeping the content out of logs. The
     * metadata is printed in full through its own toString.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("feedbackLength", getFeedback().length())
                .add("messageMetadata", getMessageMetadata())
                .toString();
    }
}
