package com.amazon.ihm.fence;

import com.amazon.ihm.fence.menu.Product;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import javax.annotation.Nullable;

import org.immutables.value.Value;

/**
 * The bags that can be added to the trip in storeId. storeId is required; sessionId may be null.
 */
@Value.Immutable
@JsonSerialize(as = ImmutableGetEligibleBagsOutput.class)
@JsonDeserialize(as = ImmutableGetEligibleBagsOutput.class)
public interface GetEligibleBagsOutput {

    @JsonProperty("bags")
    List<Product> getBags();

    @JsonProperty("storeId")
    String getStoreId();

    @Nullable
    @JsonProperty("sessionId")
    String getSessionId();
}
