/*
 * Immutable store listing response with a version string, a list of stores and a list of store
 * groups, serialized and deserialized through the generated ImmutableListStoresOutput class.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.immutables.value.Value;

/**
 * Output for listing stores.
 */
@Value.Immutable
@JsonSerialize(as = ImmutableListStoresOutput.class)
@JsonDeserialize(as = ImmutableListStoresOutput.class)
public interface ListStoresOutput {
    @JsonProperty("version")
    String getVersion();

    @JsonProperty("stores")
    List<Store> getStores();

    @JsonProperty("storeGroups")
    List<StoreGroup> getStoreGroups();
}
