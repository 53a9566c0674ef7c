/*
 * Background loader that sends a feedback message with its metadata through the client's
 * submit-feedback call and yields no value. The message is capped at 1024 characters before
 * sending, and any exception from the call propagates out of loadInBackgroundInternal.
 */
package com.amazon.ihm.richard.customerservice;

import android.content.Context;

import com.amazon.ihm.fence.FeedbackMessageMetadata;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.SubmitFeedbackV2Input;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.util.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitSendEmailFeedbackLoader extends ExceptionHandlingAsyncTaskLoader<Void>  {
    private static final Logger LOGGER = LoggerFactory.getLogger(SubmitSendEmailFeedbackLoader.class);
    private final FenceClient fenceClient;
    private String feedbackMessage;
    private final FeedbackMessageMetadata metadata;

    public SubmitSendEmailFeedbackLoader(Context context, FenceClient fenceClient, String feedbackMessage, FeedbackMessageMetadata metadata) {
        super(context);
        this.fenceClient = fenceClient;
        this.feedbackMessage = feedbackMessage;
        this.metadata = metadata;
    }

    @Override
    protected Void loadInBackgroundInternal() throws Exception {
        // Ensure the feedback is no longer than expected
        final int MAX_LENGTH = 1024;
        // Example: a 1500-character message is logged through dCheck and cut to its first 1024
        // characters, while a message of exactly 1024 passes unchanged. The message must not be
        // null, since its length is read here.
        if (feedbackMessage.length() > MAX_LENGTH) {
            AndroidUtils.dCheck(LOGGER, "Feedback length {} is over max limit of {}", feedbackMessage.length(), MAX_LENGTH);
            feedbackMessage = feedbackMessage.substring(0, MAX_LENGTH);
        }

        SubmitFeedbackV2Input submitFeedbackV2Input = new SubmitFeedbackV2Input(feedbackMessage, metadata);
        fenceClient.newSubmitFeedbackV2Call().call(submitFeedbackV2Input);
        // A Void loader has no payload, so success is signalled only by returning without an
        // exception.
        return null;
    }
}
