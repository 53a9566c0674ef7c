/*
 * Immutable Jackson-bound pair of a remediation status and its reason, both plain strings.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PaymentRemediationSummary {

    private final String paymentRemediationStatus;
    private final String paymentRemediationStatusReason;

    @JsonCreator
    public PaymentRemediationSummary(
            @JsonProperty("paymentRemediationStatus") String paymentRemediationStatus,
            @JsonProperty("paymentRemediationStatusReason") String paymentRemediationStatusReason) {
        this.paymentRemediationStatus = paymentRemediationStatus;
        this.paymentRemediationStatusReason = paymentRemediationStatusReason;
    }

    public String getPaymentRemediationStatus() {
        return paymentRemediationStatus;
    }

    public String getPaymentRemediationStatusReason() {
        return paymentRemediationStatusReason;
    }
}
