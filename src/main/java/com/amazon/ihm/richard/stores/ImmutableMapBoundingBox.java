package com.amazon.ihm.richard.stores;

import com.amazon.ihm.fence.Coordinates;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link MapBoundingBox}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableMapBoundingBox.builder()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
public final class ImmutableMapBoundingBox implements MapBoundingBox {
  private final Coordinates topLeft;
  private final Coordinates bottomRight;

  private ImmutableMapBoundingBox(Coordinates topLeft, Coordinates bottomRight) {
    this.topLeft = topLeft;
    this.bottomRight = bottomRight;
  }

  /**
   * @return The value of the {@code topLeft} attribute
   */
  @Override
  public Coordinates getTopLeft() {
    return topLeft;
  }

  /**
   * @return The value of the {@code bottomRight} attribute
   */
  @Override
  public Coordinates getBottomRight() {
    return bottomRight;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapBoundingBox#getTopLeft() topLeft} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for topLeft
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapBoundingBox withTopLeft(Coordinates value) {
    if (this.topLeft == value) return this;
    Coordinates newValue = Preconditions.checkNotNull(value, "topLeft");
    return new ImmutableMapBoundingBox(newValue, this.bottomRight);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapBoundingBox#getBottomRight() bottomRight} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for bottomRight
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapBoundingBox withBottomRight(Coordinates value) {
    if (this.bottomRight == value) return this;
    Coordinates newValue = Preconditions.checkNotNull(value, "bottomRight");
    return new ImmutableMapBoundingBox(this.topLeft, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableMapBoundingBox} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableMapBoundingBox
        && equalTo((ImmutableMapBoundingBox) another);
  }

  private boolean equalTo(ImmutableMapBoundingBox another) {
    return topLeft.equals(another.topLeft)
        && bottomRight.equals(another.bottomRight);
  }

  /**
   * Computes a hash code from attributes: {@code topLeft}, {@code bottomRight}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + topLeft.hashCode();
    h += (h << 5) + bottomRight.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code MapBoundingBox} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("MapBoundingBox")
        .omitNullValues()
        .add("topLeft", topLeft)
        .add("bottomRight", bottomRight)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link MapBoundingBox} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable MapBoundingBox instance
   */
  public static ImmutableMapBoundingBox copyOf(MapBoundingBox instance) {
    if (instance instanceof ImmutableMapBoundingBox) {
      return (ImmutableMapBoundingBox) instance;
    }
    return ImmutableMapBoundingBox.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableMapBoundingBox ImmutableMapBoundingBox}.
   * <pre>
   * ImmutableMapBoundingBox.builder()
   *    .topLeft(com.amazon.ihm.fence.Coordinates) // required {@link MapBoundingBox#getTopLeft() topLeft}
   *    .bottomRight(com.amazon.ihm.fence.Coordinates) // required {@link MapBoundingBox#getBottomRight() bottomRight}
   *    .build();
   * </pre>
   * @return A new ImmutableMapBoundingBox builder
   */
  public static ImmutableMapBoundingBox.Builder builder() {
    return new ImmutableMapBoundingBox.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableMapBoundingBox ImmutableMapBoundingBox}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_TOP_LEFT = 0x1L;
    private static final long INIT_BIT_BOTTOM_RIGHT = 0x2L;
    private long initBits = 0x3L;

    private Coordinates topLeft;
    private Coordinates bottomRight;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code MapBoundingBox} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(MapBoundingBox instance) {
      Preconditions.checkNotNull(instance, "instance");
      topLeft(instance.getTopLeft());
      bottomRight(instance.getBottomRight());
      return this;
    }

    /**
     * Initializes the value for the {@link MapBoundingBox#getTopLeft() topLeft} attribute.
     * @param topLeft The value for topLeft
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder topLeft(Coordinates topLeft) {
      this.topLeft = Preconditions.checkNotNull(topLeft, "topLeft");
      initBits &= ~INIT_BIT_TOP_LEFT;
      return this;
    }

    /**
     * Initializes the value for the {@link MapBoundingBox#getBottomRight() bottomRight} attribute.
     * @param bottomRight The value for bottomRight
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder bottomRight(Coordinates bottomRight) {
      this.bottomRight = Preconditions.checkNotNull(bottomRight, "bottomRight");
      initBits &= ~INIT_BIT_BOTTOM_RIGHT;
      return this;
    }

    /**
     * Builds a new {@link ImmutableMapBoundingBox ImmutableMapBoundingBox}.
     * @return An immutable instance of MapBoundingBox
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableMapBoundingBox build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableMapBoundingBox(topLeft, bottomRight);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_TOP_LEFT) != 0) attributes.add("topLeft");
      if ((initBits & INIT_BIT_BOTTOM_RIGHT) != 0) attributes.add("bottomRight");
      return "Cannot build MapBoundingBox, some of required attributes are not set " + attributes;
    }
  }
}
