/*
 * Immutable JSON latitude and longitude pair stored as primitive doubles, so neither can be null;
 * no range limits are applied.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableCoordinates.class)
@JsonDeserialize(as = ImmutableCoordinates.class)
public interface Coordinates {

    @JsonProperty("latitude")
    double getLatitude();
    @JsonProperty("longitude")
    double getLongitude();
}
