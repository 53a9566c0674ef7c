/*
 * Immutable request for listing stores, carrying the client's last cached version, and mapped to
 * and from JSON through the generated ImmutableListStoresInput class.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

/**
 * Input for listing stores.
 */
@Value.Immutable
@JsonSerialize(as = ImmutableListStoresInput.class)
@JsonDeserialize(as = ImmutableListStoresInput.class)
public interface ListStoresInput {
    @JsonProperty("lastCachedVersion")
    String getLastCachedVersion();
}
