/*
 * Immutable brand record bound to JSON through the generated ImmutableStoreBrand. It holds an id,
 * a display name and two string-to-string maps of logo and map pin image URLs.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Map;

import org.immutables.value.Value;

/**
 * Store brand info.
 */
@JsonDeserialize(as = ImmutableStoreBrand.class)
@JsonSerialize(as = ImmutableStoreBrand.class)
@Value.Immutable
public interface StoreBrand {
    @JsonProperty("brandId")
    String getBrandId();

    @JsonProperty("brandName")
    String getBrandName();

    /**
     * Keys and values are plain strings, and nothing here fixes what a key denotes.
     */
    @JsonProperty("logoImageUrls")
    Map<String, String> getLogoImageUrls();

    @JsonProperty("mapPinImageUrls")
    Map<String, String> getMapPinImageUrls();

}
