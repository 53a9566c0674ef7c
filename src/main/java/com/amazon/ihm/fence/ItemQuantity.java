/*
 * Immutable value pairing an fcSku with a count and a sold-by-unit flag; Overcharge extends it
 * with reason and order details.
 */
package com.amazon.ihm.fence;

public class ItemQuantity {
    private final String fcSku;
    private final boolean soldByUnit;
    private final int count;

    /**
     * No argument is checked, so fcSku may be null and count may be zero or negative.
     */
    public ItemQuantity(String fcSku, boolean soldByUnit, int count) {
        this.fcSku = fcSku;
        this.soldByUnit = soldByUnit;
        this.count = count;
    }

    public String getFcSku() {
        return fcSku;
    }

    public boolean isSoldByUnit() {
        return soldByUnit;
    }

    public int getCount() {
        return count;
    }
}
