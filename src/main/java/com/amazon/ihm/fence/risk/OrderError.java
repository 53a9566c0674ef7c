/*
 * Details of one order-level error. Jackson fills every field through the creator and passes the
 * reason code to the base class, and the getters return the stored values unchanged.
 */
package com.amazon.ihm.fence.risk;

import com.amazon.ihm.fence.purchase.Currency;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class OrderError extends EvaluationErrorDetail {

    private final String orderId;
    private final String paymentInstrumentId;
    private final String purchaseId;
    private final String storeId;
    /**
     * Bound from the JSON property "sessionStartTime"; being a primitive long, an absent property
     * leaves it 0 under Jackson defaults.
     */
    private final long sessionStartTimeEpochMs;
    /**
     * Primitive, so an absent "itemQuantity" becomes 0 rather than null.
     */
    private final int itemQuantity;
    /**
     * Nested object read with the mapping Currency declares; null when "totalCharges" is absent.
     */
    private final Currency totalCharges;
    private final String sessionId;

    /**
     * Parameter order differs from field order, with reasonCode second. Jackson matches by
     * property name, but direct Java callers must follow this order or values land in the wrong
     * fields.
     */
    @JsonCreator
    public OrderError(
            @JsonProperty("orderId") String orderId,
            @JsonProperty("reasonCode") String reasonCode,
            @JsonProperty("paymentInstrumentId") String paymentInstrumentId,
            @JsonProperty("purchaseId") String purchaseId,
            @JsonProperty("storeId") String storeId,
            @JsonProperty("sessionStartTime") long sessionStartTimeEpochMs,
            @JsonProperty("itemQuantity") int itemQuantity,
            @JsonProperty("totalCharges") Currency totalCharges,
            @JsonProperty("sessionId") String sessionId) {
        super(reasonCode);
        this.orderId = orderId;
        this.paymentInstrumentId = paymentInstrumentId;
        this.purchaseId = purchaseId;
        this.storeId = storeId;
        this.sessionStartTimeEpochMs = sessionStartTimeEpochMs;
        this.itemQuantity = itemQuantity;
        this.totalCharges = totalCharges;
        this.sessionId = sessionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentInstrumentId() {
        return paymentInstrumentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getStoreId() {
        return storeId;
    }

    public long getSessionStartTimeEpochMs() {
        return sessionStartTimeEpochMs;
    }

    public int getItemQuantity() {
        return itemQuantity;
    }

    public Currency getTotalCharges() {
        return totalCharges;
    }

    public String getSessionId() {
        return sessionId;
    }
}
