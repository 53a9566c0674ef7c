/*
 * A quantity adjustment that also records its OverchargeReason and the item it applies to, by asin
 * and title.
 */
package com.amazon.ihm.snoo;

import com.amazon.ihm.fence.OverchargeReason;
import com.google.common.base.MoreObjects;

public class QuantityReduction extends QuantityAdjustment {
    private final OverchargeReason reason;
    private final String asin;
    private final String itemTitle;

    /**
     * The argument order is to, then from, matching the super call; swapping them at a call site
     * would swap the two quantities held by the superclass.
     */
    public QuantityReduction(Integer to, Integer from, OverchargeReason reason, String asin, String itemTitle) {
        super(to, from);
        this.reason = reason;
        this.asin = asin;
        this.itemTitle = itemTitle;
    }

    public OverchargeReason getReason() { return reason; }

    public String getAsin() { return asin; }

    public String getItemTitle() { return itemTitle; }

    /**
     * Labelled Reduction, this prints the inherited to and from values before the reason and item
     * fields.
     */
    @Override public String toString() {
        return MoreObjects.toStringHelper("Reduction")
                          .add("to", getTo())
                          .add("from", getFrom())
                          .add("reason", getReason())
                          .add("asin", getAsin())
                          .add("itemTitle", getItemTitle())
                          .toString();
    }
}
