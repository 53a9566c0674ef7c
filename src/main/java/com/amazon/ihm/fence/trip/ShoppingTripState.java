/*
 * Seven string constants naming shopping-trip states, matched by exact text, in a holder class
 * whose private constructor blocks instances.
 */
package com.amazon.ihm.fence.trip;

public final class ShoppingTripState {

    public static final String ACTIVE = "ACTIVE";

    public static final String CHECKOUT = "CHECKOUT";

    public static final String CONFIRMED = "CONFIRMED";

    public static final String FINALIZED = "FINALIZED";

    public static final String CANCELLED = "CANCELLED";

    public static final String VALIDATION = "VALIDATION";

    public static final String FAILED_PAYMENT = "FAILED_PAYMENT";

    private ShoppingTripState() {
    }
}
