package com.amazon.ihm.fence;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

/**
 * Has no attributes, so every instance carries the same empty value.
 */
@Value.Immutable
@JsonSerialize(as = ImmutableGetAvailablePromotionsSummaryInput.class)
@JsonDeserialize(as = ImmutableGetAvailablePromotionsSummaryInput.class)
public interface GetAvailablePromotionsSummaryInput {

}
