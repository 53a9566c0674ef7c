package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.immutables.value.Value;

/**
 * The ids of the promotions the customer can see; an absent list reads as empty.
 */
@Value.Immutable
@JsonSerialize(as = ImmutableGetAvailablePromotionsSummaryOutput.class)
@JsonDeserialize(as = ImmutableGetAvailablePromotionsSummaryOutput.class)
public interface GetAvailablePromotionsSummaryOutput {

    @JsonProperty("promotionIds")
    List<String> getPromotionIds();
}
