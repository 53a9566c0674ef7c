/*
 * Holder produced by PayBalanceFormLoader and read by PayBalanceAdapter. It carries the
 * instruments the user can pay with, the orders whose payment failed, and the ID of the default
 * instrument. The lists are stored as passed and not copied, so the getters return the caller's
 * own list objects.
 */
package com.amazon.ihm.richard.payments;

import android.support.annotation.NonNull;

import com.amazon.ihm.fence.risk.OrderError;

import java.util.List;

/**
 * Data for the balance payment form.
 */
public class PayBalanceFormData {

    private final List<PaymentPreferenceInstrument> paymentPreferenceInstruments;
    private final List<OrderError> orderErrors;
    /**
     * ID of the default instrument, taken from the GetPaymentInstrumentsV2 response.
     */
    private final String defaultPamentPreferenceInstrumentId;

    public PayBalanceFormData(@NonNull final List<PaymentPreferenceInstrument> paymentPreferenceInstruments,
                              @NonNull final List<OrderError> orderErrors,
                              @NonNull final String defaultPamentPreferenceInstrumentId) {
        this.paymentPreferenceInstruments = paymentPreferenceInstruments;
        this.orderErrors = orderErrors;
        this.defaultPamentPreferenceInstrumentId = defaultPamentPreferenceInstrumentId;
    }

    public List<PaymentPreferenceInstrument> getPaymentPreferenceInstruments() {
        return paymentPreferenceInstruments;
    }

    public List<OrderError> getOrderErrors() {
        return orderErrors;
    }

    public String getDefaultPamentPreferenceInstrumentId() {
        return defaultPamentPreferenceInstrumentId;
    }
}
