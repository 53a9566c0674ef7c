/*
 * Text paired with a font style, built as the generated ImmutableStyledString for JSON.
 * StyledDayHours uses it for its styled hours.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

/**
 * Represents model type for a {@code StyledString}.
 */
@JsonDeserialize(as = ImmutableStyledString.class)
@JsonSerialize(as = ImmutableStyledString.class)
@Value.Immutable
public interface StyledString {
    @JsonProperty("fontStyle")
    FontStyle getFontStyle();

    @JsonProperty("text")
    String getText();

}
