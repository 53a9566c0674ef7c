/*
 * Immutable request carrying a list of notification topic statuses, with Immutables generating the
 * JSON-bound implementation.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.immutables.value.Value;

@JsonDeserialize(as = ImmutableUpdateNotificationTopicStatusInput.class)
@JsonSerialize(as = ImmutableUpdateNotificationTopicStatusInput.class)
@Value.Immutable
public interface UpdateNotificationTopicStatusInput {
    @JsonProperty("notificationTopicStatuses")
    List<NotificationTopicStatus> getNotificationTopicStatuses();
}
