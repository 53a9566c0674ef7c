/*
 * Named group of stores that refers to its members by store id strings rather than by Store
 * objects. Immutables generates ImmutableStoreGroup for JSON binding.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.immutables.value.Value;

/**
 * Grouping of Stores.
 */
@JsonDeserialize(as = ImmutableStoreGroup.class)
@JsonSerialize(as = ImmutableStoreGroup.class)
@Value.Immutable
public interface StoreGroup {

    /**
     * StoreGroup name.
     */
    @JsonProperty("name")
    public String getName();

    @JsonProperty("storeIds")
    public List<String> getStoreIds();
}
