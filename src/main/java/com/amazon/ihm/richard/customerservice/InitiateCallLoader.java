/*
 * Asks the FenceClient to start a customer service call to the given phone number with feedback
 * metadata attached. It runs as a background loader and returns the service output unchanged.
 */
package com.amazon.ihm.richard.customerservice;

import android.content.Context;

import com.amazon.ihm.fence.FeedbackMessageMetadata;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.InitiateCustomerServiceCallInput;
import com.amazon.ihm.fence.InitiateCustomerServiceCallOutput;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitiateCallLoader extends ExceptionHandlingAsyncTaskLoader<InitiateCustomerServiceCallOutput> {
    private static final Logger LOGGER = LoggerFactory.getLogger(InitiateCallLoader.class);
    private final FenceClient fenceClient;
    private final String phoneNumber;
    private final FeedbackMessageMetadata metadata;

    public InitiateCallLoader(Context context, FenceClient fenceClient, String phoneNumber, FeedbackMessageMetadata metadata) {
        super(context);
        this.fenceClient = fenceClient;
        this.phoneNumber = phoneNumber;
        this.metadata = metadata;
    }

    @Override
    protected InitiateCustomerServiceCallOutput loadInBackgroundInternal() throws Exception {
        // The phone number and metadata are fixed when the loader is built, so each load sends the
        // same request; a failed remote call propagates as an exception to the base loader.
        InitiateCustomerServiceCallInput input = new InitiateCustomerServiceCallInput(phoneNumber, metadata);
        InitiateCustomerServiceCallOutput output = fenceClient.newInitiateCustomerServiceCall().call(input);
        return output;
    }
}
