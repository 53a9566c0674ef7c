/*
 * Response value carrying a list of NotificationTopic items; Jackson maps it to and from the
 * ImmutableGetNotificationTopicsOutput implementation, reading the list under the JSON key
 * notificationTopics.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as=ImmutableGetNotificationTopicsOutput.class)
@JsonSerialize(as=ImmutableGetNotificationTopicsOutput.class)
public interface GetNotificationTopicsOutput
{
    @JsonProperty("notificationTopics")
    List<NotificationTopic> getNotificationTopics();
}
