/*
 * Immutable JSON request naming a session, store and event plus a list of bag quantities; Jackson
 * reads and writes it through the generated ImmutableAddBagsIfEligibleInput.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableAddBagsIfEligibleInput.class)
@JsonDeserialize(as = ImmutableAddBagsIfEligibleInput.class)
public interface AddBagsIfEligibleInput {

    @JsonProperty("sessionId")
    String getSessionId();

    @JsonProperty("storeId")
    String getStoreId();

    @JsonProperty("eventId")
    String getEventId();

    /**
     * The JSON key is bagQuantities while the accessor is getBags, so renaming one side does not
     * rename the other on the wire.
     */
    @JsonProperty("bagQuantities")
    List<BagQuantity> getBags();
}
