package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Immutable implementation of {@link AddBagsIfEligibleOutput}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableAddBagsIfEligibleOutput.builder()}.
 */
@SuppressWarnings({"all"})
@SuppressFBWarnings
public final class ImmutableAddBagsIfEligibleOutput implements AddBagsIfEligibleOutput {

  // There are no attributes, so the builder passes nothing in and every instance is
  // interchangeable.
  private ImmutableAddBagsIfEligibleOutput(Builder builder) {
  }

  /**
   * This instance is equal to all instances of {@code ImmutableAddBagsIfEligibleOutput} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableAddBagsIfEligibleOutput
        && equalTo((ImmutableAddBagsIfEligibleOutput) another);
  }

  // With no attributes, any two instances of this class are equal.
  private boolean equalTo(ImmutableAddBagsIfEligibleOutput another) {
    return true;
  }

  /**
   * Returns a constant hash code, as there are no attributes.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // A fixed value keeps hashCode consistent with equals, since all instances are equal.
    int h = -14629658;
    return h;
  }

  /**
   * Prints the immutable value {@code AddBagsIfEligibleOutput}.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "AddBagsIfEligibleOutput{}";
  }

  @JsonCreator(
      mode = JsonCreator.Mode.DELEGATING
  )
  @Deprecated
  static ImmutableAddBagsIfEligibleOutput fromJson(Json json) {
    // Nothing is read from json; every call builds a new, empty instance.
    ImmutableAddBagsIfEligibleOutput.Builder builder = ImmutableAddBagsIfEligibleOutput.builder();
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link AddBagsIfEligibleOutput} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable AddBagsIfEligibleOutput instance
   */
  public static ImmutableAddBagsIfEligibleOutput copyOf(AddBagsIfEligibleOutput instance) {
    // Any other implementation is only checked for null, since there are no attributes to copy.
    if (instance instanceof ImmutableAddBagsIfEligibleOutput) {
      return (ImmutableAddBagsIfEligibleOutput) instance;
    }
    return ImmutableAddBagsIfEligibleOutput.builder()
        .from(instance)
        .build();
  }

  /**
   * @return A new ImmutableAddBagsIfEligibleOutput builder
   */
  public static ImmutableAddBagsIfEligibleOutput.Builder builder() {
    return new ImmutableAddBagsIfEligibleOutput.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableAddBagsIfEligibleOutput ImmutableAddBagsIfEligibleOutput}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code AddBagsIfEligibleOutput} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(AddBagsIfEligibleOutput instance) {
      // Only rejects a null instance; there are no values to copy.
      Preconditions.checkNotNull(instance, "instance");
      return this;
    }

    /**
     * Builds a new {@link ImmutableAddBagsIfEligibleOutput ImmutableAddBagsIfEligibleOutput}.
     * @return An immutable instance of AddBagsIfEligibleOutput
     */
    public ImmutableAddBagsIfEligibleOutput build() {
      // Builds a new instance on every call, though all of them are equal.
      return new ImmutableAddBagsIfEligibleOutput(this);
    }
  }

  /**
   * JSON binding representation for immutable {@code AddBagsIfEligibleOutput}. Not supposed to be re-used
   * outside of the marshaling infrastructure.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  @Deprecated
  static final class Json implements AddBagsIfEligibleOutput {
  }
}
