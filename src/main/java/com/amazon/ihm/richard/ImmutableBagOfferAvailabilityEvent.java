package com.amazon.ihm.richard;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Booleans;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link Events.BagOfferAvailabilityEvent}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableBagOfferAvailabilityEvent.builder()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
public final class ImmutableBagOfferAvailabilityEvent
    implements Events.BagOfferAvailabilityEvent {
  private final boolean hasBagOfferAvailability;

  private ImmutableBagOfferAvailabilityEvent(boolean hasBagOfferAvailability) {
    this.hasBagOfferAvailability = hasBagOfferAvailability;
  }

  /**
   * @return The value of the {@code hasBagOfferAvailability} attribute
   */
  @Override
  public boolean hasBagOfferAvailability() {
    return hasBagOfferAvailability;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Events.BagOfferAvailabilityEvent#hasBagOfferAvailability() hasBagOfferAvailability} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for hasBagOfferAvailability
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBagOfferAvailabilityEvent withHasBagOfferAvailability(boolean value) {
    if (this.hasBagOfferAvailability == value) return this;
    return new ImmutableBagOfferAvailabilityEvent(value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableBagOfferAvailabilityEvent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableBagOfferAvailabilityEvent
        && equalTo((ImmutableBagOfferAvailabilityEvent) another);
  }

  private boolean equalTo(ImmutableBagOfferAvailabilityEvent another) {
    return hasBagOfferAvailability == another.hasBagOfferAvailability;
  }

  /**
   * Computes a hash code from attributes: {@code hasBagOfferAvailability}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Booleans.hashCode(hasBagOfferAvailability);
    return h;
  }

  /**
   * Prints the immutable value {@code BagOfferAvailabilityEvent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("BagOfferAvailabilityEvent")
        .omitNullValues()
        .add("hasBagOfferAvailability", hasBagOfferAvailability)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link Events.BagOfferAvailabilityEvent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable BagOfferAvailabilityEvent instance
   */
  public static ImmutableBagOfferAvailabilityEvent copyOf(Events.BagOfferAvailabilityEvent instance) {
    if (instance instanceof ImmutableBagOfferAvailabilityEvent) {
      return (ImmutableBagOfferAvailabilityEvent) instance;
    }
    return ImmutableBagOfferAvailabilityEvent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableBagOfferAvailabilityEvent ImmutableBagOfferAvailabilityEvent}.
   * <pre>
   * ImmutableBagOfferAvailabilityEvent.builder()
   *    .hasBagOfferAvailability(boolean) // required {@link Events.BagOfferAvailabilityEvent#hasBagOfferAvailability() hasBagOfferAvailability}
   *    .build();
   * </pre>
   * @return A new ImmutableBagOfferAvailabilityEvent builder
   */
  public static ImmutableBagOfferAvailabilityEvent.Builder builder() {
    return new ImmutableBagOfferAvailabilityEvent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableBagOfferAvailabilityEvent ImmutableBagOfferAvailabilityEvent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_HAS_BAG_OFFER_AVAILABILITY = 0x1L;
    private long initBits = 0x1L;

    private boolean hasBagOfferAvailability;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code BagOfferAvailabilityEvent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(Events.BagOfferAvailabilityEvent instance) {
      Preconditions.checkNotNull(instance, "instance");
      hasBagOfferAvailability(instance.hasBagOfferAvailability());
      return this;
    }

    /**
     * Initializes the value for the {@link Events.BagOfferAvailabilityEvent#hasBagOfferAvailability() hasBagOfferAvailability} attribute.
     * @param hasBagOfferAvailability The value for hasBagOfferAvailability
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder hasBagOfferAvailability(boolean hasBagOfferAvailability) {
      this.hasBagOfferAvailability = hasBagOfferAvailability;
      initBits &= ~INIT_BIT_HAS_BAG_OFFER_AVAILABILITY;
      return this;
    }

    /**
     * Builds a new {@link ImmutableBagOfferAvailabilityEvent ImmutableBagOfferAvailabilityEvent}.
     * @return An immutable instance of BagOfferAvailabilityEvent
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableBagOfferAvailabilityEvent build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableBagOfferAvailabilityEvent(hasBagOfferAvailability);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_HAS_BAG_OFFER_AVAILABILITY) != 0) attributes.add("hasBagOfferAvailability");
      return "Cannot build BagOfferAvailabilityEvent, some of required attributes are not set " + attributes;
    }
  }
}
