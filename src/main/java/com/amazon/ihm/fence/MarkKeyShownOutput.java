/*
 * Immutable response to marking a key as shown, telling whether the key is valid along with
 * blocked-at-gate info, and mapped to JSON through the generated ImmutableMarkKeyShownOutput
 * class.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

/**
 * Output for marking a key as shown.
 */
@Value.Immutable
@JsonSerialize(as = ImmutableMarkKeyShownOutput.class)
@JsonDeserialize(as = ImmutableMarkKeyShownOutput.class)
public interface MarkKeyShownOutput {
    @JsonProperty("keyValid")
    boolean isKeyValid();

    @JsonProperty("blockedAtGateInfo")
    BlockedAtGateInfo getBlockedAtGateInfo();
}
