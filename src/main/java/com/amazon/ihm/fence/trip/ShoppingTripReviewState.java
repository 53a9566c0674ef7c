/*
 * String constants for a trip's review state, compared by exact text; the class cannot be
 * instantiated.
 */
package com.amazon.ihm.fence.trip;

public final class ShoppingTripReviewState {

    public static final String NONE = "NONE";

    public static final String CILO = "CILO";

    public static final String OTHER = "OTHER";

    private ShoppingTripReviewState() {
    }
}
