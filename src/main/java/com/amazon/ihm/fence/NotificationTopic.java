/*
 * Immutable notification topic with an id, a localized name and description, an opt-in state and a
 * modifiable flag, mapped to JSON through the generated ImmutableNotificationTopic class.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

/** A notification topic and its opt-in state. */
@Value.Immutable
@JsonSerialize(as = ImmutableNotificationTopic.class)
@JsonDeserialize(as = ImmutableNotificationTopic.class)
public interface NotificationTopic {
    @JsonProperty("id")
    String getId();

    @JsonProperty("localizedName")
    String getLocalizedName();

    @JsonProperty("localizedDescription")
    String getLocalizedDescription();

    @JsonProperty("optedIn")
    boolean isOptedIn();

    @JsonProperty("modifiable")
    boolean isModifiable();
}
