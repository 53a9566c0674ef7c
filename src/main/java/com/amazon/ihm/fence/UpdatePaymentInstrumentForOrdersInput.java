/*
 * Input for moving a list of orders onto a payment instrument, given by id and payment method
 * code. A flag records whether a challenge was passed.
 */
package com.amazon.ihm.fence;

import com.google.common.base.Preconditions;

import java.util.List;

public class UpdatePaymentInstrumentForOrdersInput {

    private final String paymentInstrumentId;
    private final String paymentMethodCode;
    private final List<String> orderIds;
    private final boolean challengePassed;

    public UpdatePaymentInstrumentForOrdersInput(
            final String paymentInstrumentId,
            final String paymentMethodCode,
            final List<String> orderIds) {
        // The three-argument form delegates with challengePassed false, so callers that omit the
        // flag are treated as not having passed a challenge.
        this(paymentInstrumentId, paymentMethodCode, orderIds, false);
    }

    public UpdatePaymentInstrumentForOrdersInput(
            final String paymentInstrumentId,
            final String paymentMethodCode,
            final List<String> orderIds,
            final boolean challengePassed) {
        // The instrument id, method code and order list must all be non-null. An empty order list
        // is accepted, and the list is held by reference.
        this.paymentInstrumentId = Preconditions.checkNotNull(paymentInstrumentId);
        this.paymentMethodCode = Preconditions.checkNotNull(paymentMethodCode);
        this.orderIds = Preconditions.checkNotNull(orderIds);
        this.challengePassed = challengePassed;
    }

    public String getPaymentInstrumentId() {
        return paymentInstrumentId;
    }

    public String getPaymentMethodCode() {
        return paymentMethodCode;
    }

    public List<String> getOrderIds() {
        return orderIds;
    }

    public boolean isChallengePassed() {
        return challengePassed;
    }
}
