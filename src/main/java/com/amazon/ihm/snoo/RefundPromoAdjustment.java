package com.amazon.ihm.snoo;

import com.amazon.ihm.fence.purchase.Currency;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/* This wrapper for adjusted price for promotion adjustments, which can include tax and base amount */
public class RefundPromoAdjustment {
    /**
     * Base and tax are kept separately, so a promotion's effect on each can be read independently.
     */
    private final Currency baseAmount;
    private final Currency taxAmount;

    /**
     * Missing JSON properties arrive as null.
     */
    @JsonCreator
    public RefundPromoAdjustment(
            @JsonProperty("baseAmount") Currency baseAmount,
            @JsonProperty("taxAmount") Currency taxAmount) {
        this.baseAmount = baseAmount;
        this.taxAmount = taxAmount;
    }

    public Currency getBaseAmount() {
        return baseAmount;
    }

    public Currency getTaxAmount() {
        return taxAmount;
    }
}
