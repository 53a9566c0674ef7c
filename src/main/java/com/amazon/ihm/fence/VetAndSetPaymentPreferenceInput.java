/*
 * Immutable request value that carries a payment instrument id, a payment method code and a
 * challenge flag. The shorter constructors chain down to the three-argument one, so any argument
 * left out defaults to the "CC" credit-card code and a challenge that has not passed.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;

public class VetAndSetPaymentPreferenceInput {
    public final static String METHOD_TYPE_CREDIT_CARD = "CC";

    private final String paymentInstrumentId;
    private final String paymentMethodCode;
    private final boolean challengePassed;

    /**
     * Delegates with METHOD_TYPE_CREDIT_CARD, so new VetAndSetPaymentPreferenceInput("x") ends up
     * with method code "CC" and challengePassed false.
     */
    public VetAndSetPaymentPreferenceInput(final String paymentInstrumentId) {
        this(paymentInstrumentId, METHOD_TYPE_CREDIT_CARD);
    }

    public VetAndSetPaymentPreferenceInput(final String paymentInstrumentId, final String paymentMethodCode) {
        this(paymentInstrumentId, paymentMethodCode, false);
    }

    /**
     * Only constructor that assigns the fields; it makes no null or format checks on any argument.
     */
    public VetAndSetPaymentPreferenceInput(final String paymentInstrumentId, final String paymentMethodCode, final boolean challengePassed) {
        this.paymentInstrumentId = paymentInstrumentId;
        this.paymentMethodCode = paymentMethodCode;
        this.challengePassed = challengePassed;
    }

    public String getPaymentInstrumentId() {
        return paymentInstrumentId;
    }

    public String getPaymentMethodCode() {
        return paymentMethodCode;
    }

    public boolean isChallengePassed() {
        return challengePassed;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("paymentInstrumentId", paymentInstrumentId)
                .add("paymentMethodCode", paymentMethodCode)
                .add("challengePassed", challengePassed)
                .toString();
    }
}
