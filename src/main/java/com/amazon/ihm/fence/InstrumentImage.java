/*
 * Lists the payment instrument image type names as string constants, and values() returns them in
 * declaration order.
 */
package com.amazon.ihm.fence;

public final class InstrumentImage {
    /**
     * The throwing private constructor keeps the class from being instantiated, even through
     * reflection.
     */
    private InstrumentImage() { throw new UnsupportedOperationException(); }

    public static final String NONE = "NONE";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String AMAZON_PRIME_REWARDS = "AMAZON_PRIME_REWARDS";
    public static final String AMAZON_STORE_CARD = "AMAZON_STORE_CARD";
    public static final String AMEX = "AMEX";
    public static final String DINERS = "DINERS";
    public static final String DISCOVER = "DISCOVER";
    public static final String JCB = "JCB";
    public static final String MASTERCARD = "MASTERCARD";
    public static final String VISA = "VISA";

    /**
     * VALUES must be kept in step with the constants above, since values() reads only this array.
     */
    private static final String[] VALUES = {
        NONE,
        UNKNOWN,
        AMAZON_PRIME_REWARDS,
        AMAZON_STORE_CARD,
        AMEX,
        DINERS,
        DISCOVER,
        JCB,
        MASTERCARD,
        VISA,
    };

    public static String[] values() {
        // Returns a clone so callers cannot change the shared array.
        return VALUES.clone();
    }
}
