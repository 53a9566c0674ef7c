/*
 * Fetches the ID of the default payment instrument from Fence off the main thread. The constructor
 * hands the callback to ExceptionHandlingAsyncTask, and the string returned by
 * doInBackgroundInternal is the task's result; any exception thrown by the Fence call leaves that
 * method for the base class to handle.
 */
package com.amazon.ihm.richard.payments;

import android.support.annotation.NonNull;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetPaymentPreferenceV2Input;
import com.amazon.ihm.fence.GetPaymentPreferenceV2Output;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;

/**
 * Asynchronously gets the payment preference (default preference instrument ID) from Fence
 */
public class GetPaymentPreferenceTask
        extends ExceptionHandlingAsyncTask<Void, Void, String> {

    /**
     * Client used for the single GetPaymentPreferenceV2 call made on each run.
     */
    private final FenceClient fenceClient;

    public GetPaymentPreferenceTask(@NonNull final FenceClient fenceClient,
                                    @NonNull final CancellableCallback<String> callback) {
        super(callback);
        this.fenceClient = fenceClient;
    }

    @Override
    protected String doInBackgroundInternal(@NonNull final Void... params) throws Exception {
        // The request is sent with no fields set.
        final GetPaymentPreferenceV2Input getPaymentPreferenceV2Input = new GetPaymentPreferenceV2Input();
        final GetPaymentPreferenceV2Output getPaymentPreferenceV2Output = fenceClient.newGetPaymentPreferenceV2Call().call(getPaymentPreferenceV2Input);
        return getPaymentPreferenceV2Output.getPaymentInstrumentId();
    }
}
