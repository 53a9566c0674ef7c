package com.amazon.ihm.snoo;

import com.google.common.base.MoreObjects;

/**
 * A change of a line item's quantity: from is the quantity before, to the quantity after. Both
 * are Integer, so either may be null.
 */
public class QuantityAdjustment {
    private final Integer to;
    private final Integer from;

    /**
     * The argument order is (to, from), the new quantity before the old one.
     */
    public QuantityAdjustment(Integer to, Integer from) {
        this.to = to;
        this.from = from;
    }

    public Integer getTo() { return to; }

    public Integer getFrom() { return from; }

    @Override public String toString() {
        return MoreObjects.toStringHelper("Adjustment")
                          .add("to", getTo())
                          .add("from", getFrom())
                          .toString();
    }
}
