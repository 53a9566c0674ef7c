/*
 * Holds string constants naming error reasons, so every comparison uses one spelling. Each
 * constant's value is the exact wire text, which can differ from its Java name, as CONFIRMED_FRAUD
 * shows.
 */
package com.amazon.ihm.fence.risk;

public final class EvaluateCustomerErrorReason {

    public static final String CONFIRMED_FRAUD = "FraudEvaluationError";

    public static final String CARD_REQUIRES_CHALLENGE = "CardNotPresentTransactionChallenge";

    public static final String ORDER_PAYMENT_FAILURE = "OrderPaymentFailure";

    public static final String OTHER_ACCOUNT_PAYMENT_FAILURE = "OtherAccountPaymentFailure";

    public static final String ACCOUNT_ON_HOLD = "AccountOnHold";

    public static final String VETTING_ERROR = "VettingError";

    public static final String NO_PAYMENT_CONFIGURATION = "NoPaymentConfigurationFound";

    public static final String EXPIRED_CARD = "ExpiredCard";

    public static final String INVALID_EXPIRATION_DATE = "InvalidExpirationDate";

    public static final String PREPAID_CARD = "PrepaidCardNotSupported";

    public static final String BILLING_ADDRESS_MISMATCH = "BillingAddressMismatch";

    public static final String CONFIRMED_ABUSE = "ConfirmedAbuse";

    /**
     * Private so the class serves only as a constant holder and is never instantiated.
     */
    private EvaluateCustomerErrorReason() {
    }
}
