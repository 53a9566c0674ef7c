/*
 * Response with the same shape as the input: the list of notification topic statuses under the
 * same JSON key, bound through ImmutableUpdateNotificationTopicStatusOutput.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.immutables.value.Value;

@JsonDeserialize(as = ImmutableUpdateNotificationTopicStatusOutput.class)
@JsonSerialize(as = ImmutableUpdateNotificationTopicStatusOutput.class)
@Value.Immutable
public interface UpdateNotificationTopicStatusOutput {
    @JsonProperty("notificationTopicStatuses")
    List<NotificationTopicStatus> getNotificationTopicStatuses();
}
