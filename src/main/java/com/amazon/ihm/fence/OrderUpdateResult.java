package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The outcome for one order after its payment instrument was set. The status stays a raw String,
 * and a missing property leaves its field null.
 */
public class OrderUpdateResult {

    private final String orderId;
    private final String paymentRemediationStatus;

    @JsonCreator
    public OrderUpdateResult(
            @JsonProperty("orderId") String orderId,
            @JsonProperty("paymentRemediationStatus") String paymentRemediationStatus) {
        this.orderId = orderId;
        this.paymentRemediationStatus = paymentRemediationStatus;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentRemediationStatus() {
        return paymentRemediationStatus;
    }
}
