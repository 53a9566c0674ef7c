/*
 * String constants for a line item's decrement eligibility status, kept as plain strings, so
 * values read from JSON must be compared with equals.
 */
package com.amazon.ihm.snoo;

public final class DecrementEligibilityStatus {
    public static final String ELIGIBLE = "ELIGIBLE";
    /** The refund window for the purchase has lapsed. */
    public static final String TIME_WINDOW_LAPSED = "TIME_WINDOW_LAPSED";
    public static final String NO_ELIGIBLE_UNITS = "NO_ELIGIBLE_UNITS";
    public static final String NOT_REQUESTED = "NOT_REQUESTED";

    private DecrementEligibilityStatus(){
    }
}
