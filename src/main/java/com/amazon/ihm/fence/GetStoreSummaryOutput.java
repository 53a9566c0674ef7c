/*
 * Shorter store response with a styled display message, a styled hours summary and a plain name;
 * it shares its first two JSON keys with the store details response and is bound through
 * ImmutableGetStoreSummaryOutput.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as=ImmutableGetStoreSummaryOutput.class)
@JsonSerialize(as=ImmutableGetStoreSummaryOutput.class)
public interface GetStoreSummaryOutput
{
   @JsonProperty("displayMessage") StyledString getDisplayMessage();
   @JsonProperty("hoursSummary") StyledString getHoursSummary();
   @JsonProperty("name") String getName();
}
