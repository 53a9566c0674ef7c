package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

/**
 * Represents a {@code StyledDayHours} for the store hours for a weekly day which have styling
 * applied.
 */
@JsonDeserialize(as = ImmutableStyledDayHours.class)
@JsonSerialize(as = ImmutableStyledDayHours.class)
@Value.Immutable
public interface StyledDayHours {

    @JsonProperty("dayOfWeek")
    String getDayOfWeek();

    /**
     * The JSON name is styledHours while the accessor is getHours. Renaming the JSON name breaks
     * matching with existing payloads.
     */
    @JsonProperty("styledHours")
    StyledString getHours();
}
