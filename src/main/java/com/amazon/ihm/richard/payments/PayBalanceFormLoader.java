/*
 * Builds PayBalanceFormData on a loader background thread from two sources. It first calls Fence
 * for the payment instruments, wraps each one in a PaymentPreferenceInstrument in the order
 * returned, and takes the default instrument ID from that same response. Order errors come from
 * the key manager's cached fresh key result when that result and its error list both exist;
 * otherwise a getKeyManagerOutput call supplies them. Any exception from either source leaves
 * loadInBackgroundInternal for ExceptionHandlingAsyncTaskLoader to handle.
 */
package com.amazon.ihm.richard.payments;

import android.content.Context;
import android.support.annotation.NonNull;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetPaymentInstrumentsV2Input;
import com.amazon.ihm.fence.GetPaymentInstrumentsV2Output;
import com.amazon.ihm.fence.PaymentInstrument;
import com.amazon.ihm.fence.risk.OrderError;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.key.KeyManager;
import com.amazon.ihm.richard.key.KeyResult;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class PayBalanceFormLoader extends ExceptionHandlingAsyncTaskLoader<PayBalanceFormData> {

    private final FenceClient fenceClient;
    private final KeyManager keyManager;
    /**
     * Passed to the key manager only when the cached result cannot supply order errors.
     */
    private final MetricEvent metricEvent;

    public PayBalanceFormLoader(final Context context,
                                @NonNull final FenceClient fenceClient,
                                @NonNull final KeyManager keyManager,
                                @NonNull final MetricEvent metricEvent) {
        super(context);
        this.fenceClient = fenceClient;
        this.keyManager = keyManager;
        this.metricEvent = metricEvent;
    }

    @Override
    protected PayBalanceFormData loadInBackgroundInternal() throws Exception {
        final GetPaymentInstrumentsV2Input getPaymentInstrumentsInput = new GetPaymentInstrumentsV2Input();
        final GetPaymentInstrumentsV2Output getPaymentInstrumentsOutput = fenceClient.newGetPaymentInstrumentsV2Call().call(getPaymentInstrumentsInput);

        final ImmutableList.Builder<PaymentPreferenceInstrument> paymentInstrumentsBuilder = ImmutableList.builder();

        for (final PaymentInstrument instrument : getPaymentInstrumentsOutput.getPaymentInstruments()) {
            PaymentPreferenceInstrument paymentPreferenceInstrument = new PaymentPreferenceInstrument(instrument);
            paymentInstrumentsBuilder.add(paymentPreferenceInstrument);
        }
        // An immutable list keeps the instrument list from changing after it is handed to the form
        // data.
        final ImmutableList paymentPreferenceInstruments = paymentInstrumentsBuilder.build();

        final KeyResult cachedFreshKeyOutput = keyManager.getCachedFreshKeyOutput();

        final List<OrderError> orderErrors;
        // Either a missing cached result or one whose error list is null falls through to the key
        // manager call. A cached result holding an empty list is used as is and triggers no call.
        if (cachedFreshKeyOutput == null || cachedFreshKeyOutput.getOrderErrors() == null) {
            orderErrors = keyManager.getKeyManagerOutput(metricEvent, true).getResult().getOrderErrors();
        } else {
            orderErrors = cachedFreshKeyOutput.getOrderErrors();
        }

        return new PayBalanceFormData(paymentPreferenceInstruments, orderErrors, getPaymentInstrumentsOutput.getDefaultPaymentInstrumentId());
    }
}
