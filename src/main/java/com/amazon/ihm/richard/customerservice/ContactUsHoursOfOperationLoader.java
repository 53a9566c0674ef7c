/*
 * Fetches customer service phone support availability through the FenceClient in a background
 * loader and returns the service output unchanged. ContactUsFragment reads the availability flag,
 * hours summary and alternate phone number from that output.
 */
package com.amazon.ihm.richard.customerservice;

import android.content.Context;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetCustomerServicePhoneSupportAvailabilityV2Input;
import com.amazon.ihm.fence.GetCustomerServicePhoneSupportAvailabilityV2Output;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactUsHoursOfOperationLoader extends ExceptionHandlingAsyncTaskLoader<GetCustomerServicePhoneSupportAvailabilityV2Output> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContactUsHoursOfOperationLoader.class);
    private final FenceClient fenceClient;

    public ContactUsHoursOfOperationLoader(Context context, FenceClient fenceClient) {
        super(context);
        this.fenceClient = fenceClient;
    }

    @Override
    protected GetCustomerServicePhoneSupportAvailabilityV2Output loadInBackgroundInternal() throws Exception {
        // The request carries no fields, so each load asks for the current availability. An
        // exception from the call propagates to the base loader, and the fragment handles it in
        // onLoadFailure.
        GetCustomerServicePhoneSupportAvailabilityV2Input input = new GetCustomerServicePhoneSupportAvailabilityV2Input();
        GetCustomerServicePhoneSupportAvailabilityV2Output output = fenceClient.newGetCustomerServicePhoneSupportAvailabilityV2Call().call(input);
        return output;
    }
}
