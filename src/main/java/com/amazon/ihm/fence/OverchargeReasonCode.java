/*
 * String constants naming overcharge reasons (item quality, item not taken, or other); the class
 * cannot be instantiated.
 */
package com.amazon.ihm.fence;

public final class OverchargeReasonCode {
    private OverchargeReasonCode() { }

    public static final String REASON_ITEM_QUALITY = "REASON_ITEM_QUALITY";
    public static final String REASON_DID_NOT_TAKE = "REASON_DID_NOT_TAKE";
    public static final String REASON_OTHER = "REASON_OTHER";
}
