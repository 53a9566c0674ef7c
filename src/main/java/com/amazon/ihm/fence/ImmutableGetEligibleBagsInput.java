package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * No attributes: all instances are equal, hash alike and print the same fixed text.
 */
@SuppressFBWarnings
public final class ImmutableGetEligibleBagsInput
    implements GetEligibleBagsInput {

  private ImmutableGetEligibleBagsInput(Builder builder) {
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableGetEligibleBagsInput
        && equalTo((ImmutableGetEligibleBagsInput) another);
  }

  /**
   * Nothing to compare, so any two instances are equal.
   */
  private boolean equalTo(ImmutableGetEligibleBagsInput another) {
    return true;
  }

  @Override
  public int hashCode() {
    // Constant because every instance is equal to every other, and equal objects must hash alike.
    return -374814869;
  }

  @Override
  public String toString() {
    return "GetEligibleBagsInput{}";
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableGetEligibleBagsInput fromJson(Json json) {
    Builder builder = ImmutableGetEligibleBagsInput.builder();
    return builder.build();
  }

  public static ImmutableGetEligibleBagsInput copyOf(GetEligibleBagsInput instance) {
    // Returns the argument itself when it is already this immutable type.
    if (instance instanceof ImmutableGetEligibleBagsInput) {
      return (ImmutableGetEligibleBagsInput) instance;
    }
    return ImmutableGetEligibleBagsInput.builder()
        .from(instance)
        .build();
  }

  public static ImmutableGetEligibleBagsInput.Builder builder() {
    return new ImmutableGetEligibleBagsInput.Builder();
  }

  public static final class Builder {

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code GetEligibleBagsInput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return A reference to this Builder
     */
    public final Builder from(GetEligibleBagsInput instance) {
      // Rejects null with a NullPointerException; nothing else is read from the instance.
      Preconditions.checkNotNull(instance, "instance");
      return this;
    }

    /**
     * Builds a new {@link ImmutableGetEligibleBagsInput ImmutableGetEligibleBagsInput}.
     * @return An immutable instance of GetEligibleBagsInput
     */
    public ImmutableGetEligibleBagsInput build() {
      return new ImmutableGetEligibleBagsInput(this);
    }
  }

  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Deprecated
  static final class Json implements GetEligibleBagsInput {
  }
}
