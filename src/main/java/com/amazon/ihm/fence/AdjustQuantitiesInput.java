/*
 * Holds a quantity-adjustment request: purchase, order and event ids plus reductions keyed by
 * string. The constructor stores each value as given, with no null checks or copying.
 */
package com.amazon.ihm.fence;

import com.amazon.ihm.snoo.QuantityReduction;
import com.google.common.base.MoreObjects;

import java.util.Map;

public class AdjustQuantitiesInput {

    private final String purchaseId;
    private final String orderId;
    private final String eventId;
    /**
     * The constructor keeps the caller's map reference, so later changes to that map show through
     * getReductions.
     */
    private final Map<String, QuantityReduction> reductions;

    public AdjustQuantitiesInput(String purchaseId, String orderId, String eventId,
            Map<String, QuantityReduction> reductions) {
        this.purchaseId = purchaseId;
        this.orderId = orderId;
        this.eventId = eventId;
        this.reductions = reductions;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getEventId() {
        return eventId;
    }

    public Map<String, QuantityReduction> getReductions() {
        return reductions;
    }

    @Override
    public String toString() {
        // The label is the literal Input rather than the class name, so the text reads
        // Input{purchaseId=..., orderId=..., eventId=..., reductions=...}.
        return MoreObjects.toStringHelper("Input")
                .add("purchaseId", getPurchaseId())
                .add("orderId", getOrderId())
                .add("eventId", getEventId())
                .add("reductions", getReductions())
                .toString();
    }
}
