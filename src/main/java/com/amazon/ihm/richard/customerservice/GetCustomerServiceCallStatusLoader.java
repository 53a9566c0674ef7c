/*
 * Looks up, in a background loader, the status of the customer service call named by callContextId
 * through the FenceClient, and returns the service output unchanged.
 */
package com.amazon.ihm.richard.customerservice;

import android.content.Context;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetCustomerServiceCallStatusInput;
import com.amazon.ihm.fence.GetCustomerServiceCallStatusOutput;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCustomerServiceCallStatusLoader extends ExceptionHandlingAsyncTaskLoader<GetCustomerServiceCallStatusOutput> {
    private static final Logger LOGGER = LoggerFactory.getLogger(GetCustomerServiceCallStatusLoader.class);
    private final FenceClient fenceClient;
    private String callContextId;

    public GetCustomerServiceCallStatusLoader(Context context, FenceClient fenceClient, String callContextId) {
        super(context);
        this.fenceClient = fenceClient;
        this.callContextId = callContextId;
    }

    @Override
    protected GetCustomerServiceCallStatusOutput loadInBackgroundInternal() throws Exception {
        // The id is fixed at construction, so checking a different call needs a new loader;
        // exceptions from the remote call propagate out of this method.
        GetCustomerServiceCallStatusInput input = new GetCustomerServiceCallStatusInput(callContextId);
        GetCustomerServiceCallStatusOutput output = fenceClient.newGetCustomerServiceCallStatusCall().call(input);
        return output;
    }
}
