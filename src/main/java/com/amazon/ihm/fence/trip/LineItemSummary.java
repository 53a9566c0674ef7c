/*
 * Summarizes one line item: its product, quantity, and the order and line-item IDs it belongs to.
 * Jackson fills all of them through the creator, and the getters read them back.
 */
package com.amazon.ihm.fence.trip;

import com.amazon.ihm.fence.purchase.Product;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class LineItemSummary {

    private final Product product;
    /**
     * Primitive, so an absent "quantity" property deserializes as 0.
     */
    private final int quantity;
    private final String orderId;
    private final String lineItemId;

    @JsonCreator
    public LineItemSummary(@JsonProperty("product") Product product,
                           @JsonProperty("quantity") int quantity,
                           @JsonProperty("orderId") String orderId,
                           @JsonProperty("lineItemId") String lineItemId) {
        this.product = product;
        this.quantity = quantity;
        this.orderId = orderId;
        this.lineItemId = lineItemId;
    }

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getLineItemId() {
        return lineItemId;
    }

    @Override
    public String toString() {
        // Prints quantity, lineItemId and orderId in that order and leaves out the product, so the
        // output does not depend on Product's toString.
        return MoreObjects.toStringHelper(this)
            .add("quantity", getQuantity())
            .add("lineItemId", getLineItemId())
            .add("orderId", getOrderId())
            .toString();
    }
}
