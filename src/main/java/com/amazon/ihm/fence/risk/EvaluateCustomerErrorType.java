/*
 * Three string constants naming error types, matched by exact text; the private constructor blocks
 * instantiation.
 */
package com.amazon.ihm.fence.risk;

public final class EvaluateCustomerErrorType {

    public static final String FAILED_PAYMENT = "FAILED_PAYMENT";

    public static final String PAYMENT_INSTRUMENT = "PAYMENT_INSTRUMENT";

    public static final String FRAUD = "FRAUD";

    private EvaluateCustomerErrorType() {
    }
}
