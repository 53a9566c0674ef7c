package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Has no attributes; equality, hashing and toString are all fixed because there is no state to
 * vary.
 */
@SuppressFBWarnings
public final class ImmutableGetNotificationTopicsInput
    implements GetNotificationTopicsInput {

  private ImmutableGetNotificationTopicsInput(Builder builder) {
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableGetNotificationTopicsInput
        && equalTo((ImmutableGetNotificationTopicsInput) another);
  }

  /**
   * Any two instances compare equal since there is nothing to distinguish them.
   */
  private boolean equalTo(ImmutableGetNotificationTopicsInput another) {
    return true;
  }

  @Override
  public int hashCode() {
    // A single constant keeps the hash consistent with equals, under which all instances are
    // equal.
    return -2045214082;
  }

  @Override
  public String toString() {
    return "GetNotificationTopicsInput{}";
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableGetNotificationTopicsInput fromJson(Json json) {
    Builder builder = ImmutableGetNotificationTopicsInput.builder();
    return builder.build();
  }

  public static ImmutableGetNotificationTopicsInput copyOf(GetNotificationTopicsInput instance) {
    // An instance already of this class is returned as is, not copied.
    if (instance instanceof ImmutableGetNotificationTopicsInput) {
      return (ImmutableGetNotificationTopicsInput) instance;
    }
    return ImmutableGetNotificationTopicsInput.builder()
        .from(instance)
        .build();
  }

  public static ImmutableGetNotificationTopicsInput.Builder builder() {
    return new ImmutableGetNotificationTopicsInput.Builder();
  }

  public static final class Builder {

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code GetNotificationTopicsInput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return A reference to this Builder
     */
    public final Builder from(GetNotificationTopicsInput instance) {
      // Fails fast on null; otherwise nothing is copied because there are no attributes.
      Preconditions.checkNotNull(instance, "instance");
      return this;
    }

    /**
     * Builds a new {@link ImmutableGetNotificationTopicsInput ImmutableGetNotificationTopicsInput}.
     * @return An immutable instance of GetNotificationTopicsInput
     */
    public ImmutableGetNotificationTopicsInput build() {
      return new ImmutableGetNotificationTopicsInput(this);
    }
  }

  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Deprecated
  static final class Json implements GetNotificationTopicsInput {
  }
}
