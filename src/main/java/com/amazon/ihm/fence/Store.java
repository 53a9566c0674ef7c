/*
 * Jackson-bound immutable store model. Immutables generates the ImmutableStore class, which
 * performs the JSON reading and writing for this interface.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Optional;

import java.util.List;

import org.immutables.value.Value;

/**
 * Top-level {@code Store} model.
 */
@JsonDeserialize(as = ImmutableStore.class)
@JsonSerialize(as = ImmutableStore.class)
@Value.Immutable
public interface Store {

    @JsonProperty("address") StoreAddress getAddress();

    @JsonProperty("defaultHours") List<String> getDefaultHours();

    /**
     * The Java accessor is getId, but the JSON name is storeId, so the two names differ.
     */
    @JsonProperty("storeId") String getId();

    @JsonProperty("name") String getName();

    /**
     * Guava Optional, not java.util.Optional, marks the brand as possibly missing, and the
     * NON_NULL inclusion rule applies to this property alone.
     */
    @JsonProperty("storeBrand")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    Optional<StoreBrand> getStoreBrand();

    @JsonProperty("restrictedAccess") boolean isRestrictedAccess();
}
