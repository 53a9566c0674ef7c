/*
 * Extends LineItemSummary, which receives the product, quantity, order id and line item id, and
 * adds the charge, payment, promotion and refund data for one line item. Jackson builds it from
 * JSON, and LineItemBuilder builds it through the same constructor, passing lists it has already
 * built. Three lists are required and turned into immutable copies, while per-unit charges,
 * refunds and summed refund components may be null.
 */
package com.amazon.ihm.fence.purchase;

import com.amazon.ihm.fence.trip.LineItemSummary;
import com.amazon.ihm.snoo.LineItemEditEligibility;
import com.amazon.ihm.snoo.LineItemRefund;
import com.amazon.ihm.snoo.ReversalComponentDetails;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.immutables.builder.Builder;

public class LineItem extends LineItemSummary {

    private final List<Charge> charges;
    private final List<Charge> chargesPerUnit;
    private final List<PaymentInstrument> paymentInstruments;
    private final List<Promotion> promotions;

    /**
     * These five are stored exactly as passed, so each may be null.
     */
    private final LineItemEditEligibility lineItemEditEligibility;
    private final List<LineItemRefund> lineItemRefunds;
    private final Map<String, ReversalComponentDetails> summedRefundComponents;
    private final Currency strikethroughPrice;
    private final String feeDisplayString;

    /**
     * Jackson and the builder share this constructor; the JSON names "editEligibility" and
     * "refunds" differ from the parameter names.
     */
    @Builder.Constructor
    @JsonCreator
    public LineItem(
            @JsonProperty("product")
            Product product,

            @JsonProperty("quantity")
            int quantity,

            @JsonProperty("orderId")
            String orderId,

            @JsonProperty("charges")
            List<Charge> charges,

            @JsonProperty("chargesPerUnit")
            List<Charge> chargesPerUnit,

            @JsonProperty("paymentInstruments")
            List<PaymentInstrument> paymentInstruments,

            @JsonProperty("promotions")
            List<Promotion> promotions,

            @JsonProperty("lineItemId")
            String lineItemId,

            @JsonProperty("editEligibility")
            LineItemEditEligibility lineItemEditEligibility,

            @JsonProperty("refunds")
            List<LineItemRefund> lineItemRefunds,

            @JsonProperty("summedRefundComponents")
            Map<String, ReversalComponentDetails> summedRefundComponents,

            @JsonProperty("strikethroughPrice")
            Currency strikethroughPrice,

            @JsonProperty("feeDisplayString")
            String feeDisplayString
    ) {
        super(product, quantity, orderId, lineItemId);

        // Guava's ImmutableList.copyOf throws NullPointerException on a null list or a null
        // element, so JSON lacking "charges", "paymentInstruments" or "promotions" fails here.
        this.charges = ImmutableList.copyOf(charges);
        // Null is kept rather than turned into an empty list, so callers can tell per-unit charges
        // that were not given apart from an empty set.
        this.chargesPerUnit = (chargesPerUnit == null) ? null : ImmutableList.copyOf(chargesPerUnit);
        this.paymentInstruments = ImmutableList.copyOf(paymentInstruments);
        this.promotions = ImmutableList.copyOf(promotions);
        this.lineItemEditEligibility = lineItemEditEligibility;
        // Neither the refunds list nor the map is copied, so a caller that later changes the
        // object it passed changes this line item too.
        this.lineItemRefunds = lineItemRefunds;
        this.summedRefundComponents = summedRefundComponents;
        this.strikethroughPrice = strikethroughPrice;
        this.feeDisplayString = feeDisplayString;
    }

    /**
     * @return A list of the line item charges
     */
    public List<Charge> getCharges() {
        // Immutable: add or remove on it throws UnsupportedOperationException.
        return this.charges;
    }

    /**
     * @return A list of the per-unit charges, or null if none were given
     */
    public List<Charge> getChargesPerUnit() {
        return this.chargesPerUnit;
    }

    public List<PaymentInstrument> getPaymentInstruments() {
        return this.paymentInstruments;
    }

    /**
     * @return A list of promotions that were applied to this line item
     */
    public List<Promotion> getPromotions() {
        return this.promotions;
    }

    /**
     * @return The edit eligibility of this line item
     */
    public LineItemEditEligibility getLineItemEditEligibility() {
        return this.lineItemEditEligibility;
    }

    /**
     * May be null, and may be the caller's own mutable list.
     */
    public List<LineItemRefund> getLineItemRefunds() {
        return lineItemRefunds;
    }

    public String getFeeDisplayString() {
        return this.feeDisplayString;
    }

    public Map<String, ReversalComponentDetails> getSummedRefundComponents() {
        return summedRefundComponents;
    }

    public Currency getStrikethroughPrice() {
        return strikethroughPrice;
    }

    @Override
    public String toString() {
        // Prints only quantity, order id, edit eligibility and fee text; product, charges and
        // refunds are left out.
        return MoreObjects
                .toStringHelper(this)
                .add("quantity", getQuantity())
                .add("orderId", getOrderId())
                .add("editEligibility", getLineItemEditEligibility())
                .add("feeDisplayString", getFeeDisplayString())
                .toString();
    }


}
