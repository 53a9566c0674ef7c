/*
 * String constants for reversal statuses: created, completed, canceled, declined, denied and four
 * chargeback states. COMPLETED has the same text as CartEditContext.COMPLETED, so a bare string
 * cannot show which set it came from.
 */
package com.amazon.ihm.snoo;

public final class ReversalStatus {
    public static final String CANCELED = "CANCELED";
    public static final String COMPLETED = "COMPLETED";
    public static final String CHARGEBACKCUSTOMERLOST = "CHARGEBACKCUSTOMERLOST";
    public static final String CHARGEBACKCUSTOMERWON = "CHARGEBACKCUSTOMERWON";
    public static final String CHARGEBACKPENDING = "CHARGEBACKPENDING";
    public static final String CHARGEBACKWRITEOFF = "CHARGEBACKWRITEOFF";
    public static final String CREATED = "CREATED";
    public static final String DECLINED = "DECLINED";
    public static final String DENIED = "DENIED";

    private ReversalStatus() {
    }
}
