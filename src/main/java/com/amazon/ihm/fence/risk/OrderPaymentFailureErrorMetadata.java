/*
 * Metadata for order payment failures, holding the list of order errors read from "orders"; the
 * list is kept as the reference Jackson supplied.
 */
package com.amazon.ihm.fence.risk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class OrderPaymentFailureErrorMetadata extends EvaluateCustomerErrorMetadata {

    private final List<OrderError> orders;

    @JsonCreator
    public OrderPaymentFailureErrorMetadata(@JsonProperty("orders") List<OrderError> orders) {
        this.orders = orders;
    }

    public List<OrderError> getOrders() {
        return orders;
    }
}
