/*
 * JSON-bound list of per-order update results from setting a payment instrument.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class SetPaymentInstrumentForOrdersOutput {

    private final List<OrderUpdateResult> results;

    @JsonCreator
    public SetPaymentInstrumentForOrdersOutput(@JsonProperty("results") final List<OrderUpdateResult> results) {
        // ImmutableList.copyOf takes a snapshot that the getter can hand out without exposing
        // mutation. It throws NullPointerException if the list or any element is null, so a
        // missing results key fails construction.
        this.results = ImmutableList.copyOf(results);
    }

    public List<OrderUpdateResult> getResults() {
        return results;
    }
}
