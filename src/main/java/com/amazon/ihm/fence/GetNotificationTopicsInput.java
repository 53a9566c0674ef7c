/*
 * Empty request value with no attributes; Jackson serializes and deserializes it as the
 * ImmutableGetNotificationTopicsInput class named in its annotations.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as=ImmutableGetNotificationTopicsInput.class)
@JsonSerialize(as=ImmutableGetNotificationTopicsInput.class)
public interface GetNotificationTopicsInput
{
}
