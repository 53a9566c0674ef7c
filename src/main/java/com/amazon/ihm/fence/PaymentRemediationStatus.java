/*
 * Holds string constants naming payment remediation outcomes and a service failure. The private
 * constructor blocks instances, so the values are only read as static fields.
 */
package com.amazon.ihm.fence;

public final class PaymentRemediationStatus {

    private PaymentRemediationStatus() {
    }

    public static final String ORDER_PAYMENT_PENDING = "ORDER_PAYMENT_PENDING";
    public static final String ORDER_PAYMENT_FAILED = "ORDER_PAYMENT_FAILED";
    public static final String ORDER_PAYMENT_SUCCEEDED = "ORDER_PAYMENT_SUCCEEDED";
    public static final String SERVICE_FAILURE = "SERVICE_FAILURE";

    public static final String INVALID_PAYMENT_INSTRUMENT = "INVALID_PAYMENT_INSTRUMENT";
}
