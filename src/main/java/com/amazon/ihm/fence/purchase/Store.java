/*
 * Describes a store as an immutable value that Jackson reads and writes through the generated
 * ImmutableStore. The time zone is kept as its raw ID string and is turned into a Joda zone only
 * when asked for.
 */
package com.amazon.ihm.fence.purchase;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Value.Immutable
@JsonSerialize(as = ImmutableStore.class)
@JsonDeserialize(as = ImmutableStore.class)
public abstract class Store {

    private static final Logger LOGGER = LoggerFactory.getLogger(Store.class);

    @JsonProperty("storeId")
    public abstract String getStoreId();

    @JsonProperty("timeZone")
    abstract String getTimeZoneString();

    /**
     * Parses the ID again on each call. A null ID, or one Joda rejects (logged as a warning),
     * yields null, so callers must handle a missing zone.
     */
    public DateTimeZone getTimeZone() {
        DateTimeZone timeZone = null;
        try {
            // The null check is needed because Joda's forID(null) returns the default zone instead
            // of failing.
            timeZone = getTimeZoneString() != null ? DateTimeZone.forID(getTimeZoneString()) : null;
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Unknown timezone: {}. Returning to null.", getTimeZoneString(), e);
        }
        return timeZone;
    }

    @JsonProperty("name")
    public abstract String getName();
}
