package com.amazon.ihm.fence;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

/**
 * Has no attributes: the service answers for the signed-in customer's current trip.
 */
@Value.Immutable
@JsonSerialize(as = ImmutableGetEligibleBagsInput.class)
@JsonDeserialize(as = ImmutableGetEligibleBagsInput.class)
public interface GetEligibleBagsInput {

}
