/*
 * Fetches the customer's payment instruments as a loader task. It sends an empty
 * GetPaymentInstrumentsV2 request through the given FenceClient, logs the default instrument id
 * and returns the response unchanged.
 */
package com.amazon.ihm.richard.payments;

import android.content.Context;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetPaymentInstrumentsV2Input;
import com.amazon.ihm.fence.GetPaymentInstrumentsV2Output;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentPreferenceLoader extends
        ExceptionHandlingAsyncTaskLoader<GetPaymentInstrumentsV2Output> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentPreferenceLoader.class);

    private final FenceClient fenceClient;

    public PaymentPreferenceLoader(Context context, FenceClient fenceClient) {
        super(context);
        this.fenceClient = fenceClient;
    }

    @Override
    protected GetPaymentInstrumentsV2Output loadInBackgroundInternal() throws Exception {
        GetPaymentInstrumentsV2Input input = new GetPaymentInstrumentsV2Input();
        GetPaymentInstrumentsV2Output output = fenceClient.newGetPaymentInstrumentsV2Call().call(input);

        LOGGER.debug("Default Payment Instrument: {}", output.getDefaultPaymentInstrumentId());

        return output;
    }

}
