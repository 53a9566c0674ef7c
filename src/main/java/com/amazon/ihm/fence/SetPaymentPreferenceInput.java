/*
 * Input naming the payment instrument to set as the payment preference. A null id fails
 * construction with NullPointerException.
 */
package com.amazon.ihm.fence;

import com.google.common.base.Preconditions;

public class SetPaymentPreferenceInput {
    private final String paymentInstrumentId;

    public SetPaymentPreferenceInput(final String paymentInstrumentId) {
        this.paymentInstrumentId = Preconditions.checkNotNull(paymentInstrumentId);
    }

    public String getPaymentInstrumentId() {
        return paymentInstrumentId;
    }
}
