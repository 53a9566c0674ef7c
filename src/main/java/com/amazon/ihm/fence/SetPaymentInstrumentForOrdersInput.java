/*
 * Input asking for one payment instrument to be set on a list of orders.
 */
package com.amazon.ihm.fence;

import com.google.common.base.Preconditions;

import java.util.List;

public class SetPaymentInstrumentForOrdersInput {

    private final String paymentInstrumentId;
    private final List<String> orderIds;

    public SetPaymentInstrumentForOrdersInput(final String paymentInstrumentId, final List<String> orderIds) {
        // Both the instrument id and the order list must be non-null. An empty list is accepted,
        // and the list is held by reference rather than copied.
        this.paymentInstrumentId = Preconditions.checkNotNull(paymentInstrumentId);
        this.orderIds = Preconditions.checkNotNull(orderIds);
    }

    public String getPaymentInstrumentId() {
        return paymentInstrumentId;
    }

    public List<String> getOrderIds() {
        return orderIds;
    }
}
