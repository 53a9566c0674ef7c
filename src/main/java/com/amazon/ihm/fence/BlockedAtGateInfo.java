/*
 * Immutable JSON record of a payment instrument id and a blocked reason, both plain strings,
 * carried inside CheckKeyOutput.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableBlockedAtGateInfo.class)
@JsonDeserialize(as = ImmutableBlockedAtGateInfo.class)
public interface BlockedAtGateInfo {

    @JsonProperty("paymentInstrumentId")
    String getPaymentInstrumentId();

    @JsonProperty("blockedReason")
    String getBlockedReason();
}
