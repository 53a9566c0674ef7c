/*
 * Immutable pair of a topic id and its opt-in flag, mapped to JSON through
 * ImmutableNotificationTopicStatus; lists of these make up the notification topic status update
 * input and output.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

/** Opt-in status of a notification topic. */
@Value.Immutable
@JsonSerialize(as = ImmutableNotificationTopicStatus.class)
@JsonDeserialize(as = ImmutableNotificationTopicStatus.class)
public interface NotificationTopicStatus {
    @JsonProperty("id")
    String getId();

    @JsonProperty("optedIn")
    boolean isOptedIn();
}
