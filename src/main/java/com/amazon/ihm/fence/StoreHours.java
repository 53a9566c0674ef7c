/*
 * Immutable, JSON-bound pair of a day and its hours, both plain strings. The hours text is kept
 * exactly as given and never parsed.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class StoreHours {
    private final String dayOfWeek;
    private final String hours;

    @JsonCreator
    public StoreHours(@JsonProperty("dayOfWeek") String dayOfWeek, @JsonProperty("hours") String hours) {
        this.dayOfWeek = dayOfWeek;
        this.hours = hours;
    }

    public String getHours() {
        return hours;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * Prints hours before dayOfWeek, the reverse of the constructor's argument order.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("hours", getHours())
                .add("dayOfWeek", getDayOfWeek())
                .toString();
    }
}
