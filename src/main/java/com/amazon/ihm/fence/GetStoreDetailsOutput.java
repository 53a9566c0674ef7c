/*
 * Response describing one store with a styled display message, a styled hours summary, a list of
 * StyledDayHours entries and the Store itself. Each is bound to its JSON key, and Jackson builds
 * the value through ImmutableGetStoreDetailsOutput.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as=ImmutableGetStoreDetailsOutput.class)
@JsonSerialize(as=ImmutableGetStoreDetailsOutput.class)
public interface GetStoreDetailsOutput
{
    @JsonProperty("displayMessage") StyledString getDisplayMessage();
    @JsonProperty("hoursSummary") StyledString getHoursSummary();
    @JsonProperty("hoursThisWeek") List<StyledDayHours> getHoursThisWeek();
    @JsonProperty("store") Store getStore();
}
