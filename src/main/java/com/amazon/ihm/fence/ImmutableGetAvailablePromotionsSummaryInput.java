/*
 * Represents a request with no attributes, so any two instances are equal, share one hash code and
 * print as an empty-brace string. Instances come from the builder, from copyOf, or from Jackson
 * through fromJson, which reads into the nested Json type and then discards it.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings
public final class ImmutableGetAvailablePromotionsSummaryInput
    implements GetAvailablePromotionsSummaryInput {

  private ImmutableGetAvailablePromotionsSummaryInput(Builder builder) {
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableGetAvailablePromotionsSummaryInput
        && equalTo((ImmutableGetAvailablePromotionsSummaryInput) another);
  }

  /**
   * There are no attributes to compare, so the instanceof check in equals alone decides equality.
   */
  private boolean equalTo(ImmutableGetAvailablePromotionsSummaryInput another) {
    return true;
  }

  @Override
  public int hashCode() {
    // A constant keeps hashCode consistent with equals, since all instances compare equal.
    return 790639008;
  }

  @Override
  public String toString() {
    return "GetAvailablePromotionsSummaryInput{}";
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableGetAvailablePromotionsSummaryInput fromJson(Json json) {
    Builder builder = ImmutableGetAvailablePromotionsSummaryInput.builder();
    return builder.build();
  }

  public static ImmutableGetAvailablePromotionsSummaryInput copyOf(GetAvailablePromotionsSummaryInput instance) {
    // An existing immutable instance is returned as is rather than copied.
    if (instance instanceof ImmutableGetAvailablePromotionsSummaryInput) {
      return (ImmutableGetAvailablePromotionsSummaryInput) instance;
    }
    return ImmutableGetAvailablePromotionsSummaryInput.builder()
        .from(instance)
        .build();
  }

  public static ImmutableGetAvailablePromotionsSummaryInput.Builder builder() {
    return new ImmutableGetAvailablePromotionsSummaryInput.Builder();
  }

  public static final class Builder {

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code GetAvailablePromotionsSummaryInput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return A reference to this Builder
     */
    public final Builder from(GetAvailablePromotionsSummaryInput instance) {
      // Only the null check does anything; a null instance throws NullPointerException with
      // message "instance".
      Preconditions.checkNotNull(instance, "instance");
      return this;
    }

    public ImmutableGetAvailablePromotionsSummaryInput build() {
      return new ImmutableGetAvailablePromotionsSummaryInput(this);
    }
  }

  /**
   * Used only as Jackson's target type; field auto-detection is turned off.
   */
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Deprecated
  static final class Json implements GetAvailablePromotionsSummaryInput {
  }
}
