/*
 * An item quantity reported as overcharged, adding an OverchargeReason and the order and line item
 * ids to the fcSku, count and sold-by-unit flag inherited from ItemQuantity.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;

public class Overcharge extends ItemQuantity {
    private final OverchargeReason overchargeReason;
    private final String orderId;
    private final String lineItemId;

    public Overcharge(
        String fcSku, boolean soldByUnit, int count, OverchargeReason overchargeReason, String orderId, String lineItemId) {
        // The item fields go to ItemQuantity; the three new fields are stored unchecked and may be
        // null.
        super(fcSku, soldByUnit, count);
        this.overchargeReason = overchargeReason;
        this.orderId = orderId;
        this.lineItemId = lineItemId;
    }

    public OverchargeReason getOverchargeReason() {
        return overchargeReason;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getLineItemId() {
        return lineItemId;
    }

    @Override
    public String toString() {
        // The string includes count but leaves out fcSku and soldByUnit, and it prints the reason
        // through OverchargeReason.toString, which shows only the reason code.
        return MoreObjects.toStringHelper(this)
            .add("overchargeReason", getOverchargeReason())
            .add("orderId", getOrderId())
            .add("lineItemId", getLineItemId())
            .add("count", getCount())
            .toString();
    }
}
