/*
 * Sends a request through the FenceClient to cancel the pending customer service call named by
 * callContextId, and runs in the background as a loader. It returns no value, so success shows
 * only as the load finishing without an exception.
 */
package com.amazon.ihm.richard.customerservice;

import android.content.Context;

import com.amazon.ihm.fence.CancelPendingCustomerServiceCallInput;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelCustomerServiceCallLoader extends ExceptionHandlingAsyncTaskLoader<Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CancelCustomerServiceCallLoader.class);
    private final FenceClient fenceClient;
    private String callContextId;

    public CancelCustomerServiceCallLoader(Context context, FenceClient fenceClient, String callContextId) {
        super(context);
        this.fenceClient = fenceClient;
        this.callContextId = callContextId;
    }

    @Override
    protected Void loadInBackgroundInternal() throws Exception {
        CancelPendingCustomerServiceCallInput input = new CancelPendingCustomerServiceCallInput(callContextId);
        // Any exception from the remote call propagates out of this method to the base loader.
        fenceClient.newCancelPendingCustomerServiceCallCall().call(input);
        return null;
    }
}
