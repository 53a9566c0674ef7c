package com.amazon.ihm.richard.stores;

import com.amazon.ihm.fence.Coordinates;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Doubles;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link MapCenterWidth}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableMapCenterWidth.builder()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
public final class ImmutableMapCenterWidth implements MapCenterWidth {
  private final Coordinates center;
  private final double widthMiles;

  private ImmutableMapCenterWidth(Coordinates center, double widthMiles) {
    this.center = center;
    this.widthMiles = widthMiles;
  }

  /**
   * When set, the center and width are applied together, and the width becomes a zoom level
   * clamped to the map's range.
   */
  @Override
  public Coordinates getCenter() {
    return center;
  }

  /**
   * @return The value of the {@code widthMiles} attribute
   */
  @Override
  public double getWidthMiles() {
    return widthMiles;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapCenterWidth#getCenter() center} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for center
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapCenterWidth withCenter(Coordinates value) {
    if (this.center == value) return this;
    Coordinates newValue = Preconditions.checkNotNull(value, "center");
    return new ImmutableMapCenterWidth(newValue, this.widthMiles);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapCenterWidth#getWidthMiles() widthMiles} attribute.
   * A value strict bits equality used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for widthMiles
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapCenterWidth withWidthMiles(double value) {
    if (Double.doubleToLongBits(this.widthMiles) == Double.doubleToLongBits(value)) return this;
    return new ImmutableMapCenterWidth(this.center, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableMapCenterWidth} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableMapCenterWidth
        && equalTo((ImmutableMapCenterWidth) another);
  }

  private boolean equalTo(ImmutableMapCenterWidth another) {
    return center.equals(another.center)
        && Double.doubleToLongBits(widthMiles) == Double.doubleToLongBits(another.widthMiles);
  }

  /**
   * Computes a hash code from attributes: {@code center}, {@code widthMiles}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + center.hashCode();
    h += (h << 5) + Doubles.hashCode(widthMiles);
    return h;
  }

  /**
   * Prints the immutable value {@code MapCenterWidth} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("MapCenterWidth")
        .omitNullValues()
        .add("center", center)
        .add("widthMiles", widthMiles)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link MapCenterWidth} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable MapCenterWidth instance
   */
  public static ImmutableMapCenterWidth copyOf(MapCenterWidth instance) {
    if (instance instanceof ImmutableMapCenterWidth) {
      return (ImmutableMapCenterWidth) instance;
    }
    return ImmutableMapCenterWidth.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableMapCenterWidth ImmutableMapCenterWidth}.
   * <pre>
   * ImmutableMapCenterWidth.builder()
   *    .center(com.amazon.ihm.fence.Coordinates) // required {@link MapCenterWidth#getCenter() center}
   *    .widthMiles(double) // required {@link MapCenterWidth#getWidthMiles() widthMiles}
   *    .build();
   * </pre>
   * @return A new ImmutableMapCenterWidth builder
   */
  public static ImmutableMapCenterWidth.Builder builder() {
    return new ImmutableMapCenterWidth.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableMapCenterWidth ImmutableMapCenterWidth}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_CENTER = 0x1L;
    private static final long INIT_BIT_WIDTH_MILES = 0x2L;
    private long initBits = 0x3L;

    private Coordinates center;
    private double widthMiles;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code MapCenterWidth} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(MapCenterWidth instance) {
      Preconditions.checkNotNull(instance, "instance");
      center(instance.getCenter());
      widthMiles(instance.getWidthMiles());
      return this;
    }

    /**
     * Initializes the value for the {@link MapCenterWidth#getCenter() center} attribute.
     * @param center The value for center
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder center(Coordinates center) {
      this.center = Preconditions.checkNotNull(center, "center");
      initBits &= ~INIT_BIT_CENTER;
      return this;
    }

    /**
     * Initializes the value for the {@link MapCenterWidth#getWidthMiles() widthMiles} attribute.
     * @param widthMiles The value for widthMiles
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder widthMiles(double widthMiles) {
      this.widthMiles = widthMiles;
      initBits &= ~INIT_BIT_WIDTH_MILES;
      return this;
    }

    /**
     * Builds a new {@link ImmutableMapCenterWidth ImmutableMapCenterWidth}.
     * @return An immutable instance of MapCenterWidth
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableMapCenterWidth build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableMapCenterWidth(center, widthMiles);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_CENTER) != 0) attributes.add("center");
      if ((initBits & INIT_BIT_WIDTH_MILES) != 0) attributes.add("widthMiles");
      return "Cannot build MapCenterWidth, some of required attributes are not set " + attributes;
    }
  }
}
