/*
 * Immutable JSON pair of an ASIN and a count, used as the element type of the bag list in
 * AddBagsIfEligibleInput.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableBagQuantity.class)
@JsonDeserialize(as = ImmutableBagQuantity.class)
public interface BagQuantity {

    @JsonProperty("asin")
    String getAsin();

    /**
     * Primitive int with no range check here, so zero or negative counts pass through.
     */
    @JsonProperty("quantity")
    int getQuantity();
}
