/*
 * Store address that adds map coordinates to the fields inherited from Address, with Immutables
 * generating ImmutableStoreAddress for JSON binding.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

/**
 * Represents type of store address.
 */
@JsonDeserialize(as = ImmutableStoreAddress.class)
@JsonSerialize(as = ImmutableStoreAddress.class)
@Value.Immutable
public interface StoreAddress extends Address {
    @JsonProperty("coordinates")
    Coordinates getCoordinates();
}
