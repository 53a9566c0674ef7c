/*
 * Jackson-built amounts for one refunded component: a base amount, a tax amount and a list of
 * promotion adjustments, each of which carries its own base and tax Currency.
 */
package com.amazon.ihm.snoo;

import com.amazon.ihm.fence.purchase.Currency;
import com.amazon.ihm.richard.pasttrips.TripFormatUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;

/** Collection of refund info for the line item AKA order component refund */
public class ReversalComponentDetails {
    private final Currency baseAmount;
    private final Currency taxAmount;
    private final List<RefundPromoAdjustment> refundPromoAdjustments;

    /**
     * The promotion list comes from the JSON field promoAdjustments and is stored by reference; it
     * is null when that field is absent.
     */
    @JsonCreator
    public ReversalComponentDetails(
            @JsonProperty("baseAmount") Currency baseAmount,
            @JsonProperty("taxAmount") Currency taxAmount,
            @JsonProperty("promoAdjustments") List<RefundPromoAdjustment> refundPromoAdjustments) {
        this.baseAmount = baseAmount;
        this.taxAmount = taxAmount;
        this.refundPromoAdjustments = refundPromoAdjustments;
    }

    public Currency getBaseAmount() {
        return baseAmount;
    }

    public Currency getTaxAmount() {
        return taxAmount;
    }

    public List<RefundPromoAdjustment> getRefundPromoAdjustments() {
        return refundPromoAdjustments;
    }

    @Override
    public String toString() {
        // Both amounts are printed through TripFormatUtils.formatCurrency; the promotion
        // adjustments are left out of the string.
        return MoreObjects.toStringHelper(this)
                .add("baseAmount", TripFormatUtils.formatCurrency(baseAmount))
                .add("taxAmount", TripFormatUtils.formatCurrency(taxAmount))
                .toString();
    }
}
