package com.amazon.ihm.richard.stores;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link MapApiManager.MapMarkerWrapper}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableMapMarkerWrapper.builder()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
final class ImmutableMapMarkerWrapper
    implements MapApiManager.MapMarkerWrapper {
  private final MapMarker mapMarker;
  private final com.here.android.mpa.mapping.MapMarker hereMapMarker;

  private ImmutableMapMarkerWrapper(
      MapMarker mapMarker,
      com.here.android.mpa.mapping.MapMarker hereMapMarker) {
    this.mapMarker = mapMarker;
    this.hereMapMarker = hereMapMarker;
  }

  /**
   * @return The value of the {@code mapMarker} attribute
   */
  @Override
  public MapMarker getMapMarker() {
    return mapMarker;
  }

  /**
   * @return The value of the {@code hereMapMarker} attribute
   */
  @Override
  public com.here.android.mpa.mapping.MapMarker getHereMapMarker() {
    return hereMapMarker;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapApiManager.MapMarkerWrapper#getMapMarker() mapMarker} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for mapMarker
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapMarkerWrapper withMapMarker(MapMarker value) {
    if (this.mapMarker == value) return this;
    MapMarker newValue = Preconditions.checkNotNull(value, "mapMarker");
    return new ImmutableMapMarkerWrapper(newValue, this.hereMapMarker);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapApiManager.MapMarkerWrapper#getHereMapMarker() hereMapMarker} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for hereMapMarker
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapMarkerWrapper withHereMapMarker(com.here.android.mpa.mapping.MapMarker value) {
    if (this.hereMapMarker == value) return this;
    com.here.android.mpa.mapping.MapMarker newValue = Preconditions.checkNotNull(value, "hereMapMarker");
    return new ImmutableMapMarkerWrapper(this.mapMarker, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableMapMarkerWrapper} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableMapMarkerWrapper
        && equalTo((ImmutableMapMarkerWrapper) another);
  }

  private boolean equalTo(ImmutableMapMarkerWrapper another) {
    return mapMarker.equals(another.mapMarker)
        && hereMapMarker.equals(another.hereMapMarker);
  }

  /**
   * Computes a hash code from attributes: {@code mapMarker}, {@code hereMapMarker}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + mapMarker.hashCode();
    h += (h << 5) + hereMapMarker.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code MapMarkerWrapper} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("MapMarkerWrapper")
        .omitNullValues()
        .add("mapMarker", mapMarker)
        .add("hereMapMarker", hereMapMarker)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link MapApiManager.MapMarkerWrapper} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable MapMarkerWrapper instance
   */
  public static ImmutableMapMarkerWrapper copyOf(MapApiManager.MapMarkerWrapper instance) {
    if (instance instanceof ImmutableMapMarkerWrapper) {
      return (ImmutableMapMarkerWrapper) instance;
    }
    return ImmutableMapMarkerWrapper.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableMapMarkerWrapper ImmutableMapMarkerWrapper}.
   * <pre>
   * ImmutableMapMarkerWrapper.builder()
   *    .mapMarker(com.amazon.ihm.richard.stores.MapMarker) // required {@link MapApiManager.MapMarkerWrapper#getMapMarker() mapMarker}
   *    .hereMapMarker(com.here.android.mpa.mapping.MapMarker) // required {@link MapApiManager.MapMarkerWrapper#getHereMapMarker() hereMapMarker}
   *    .build();
   * </pre>
   * @return A new ImmutableMapMarkerWrapper builder
   */
  public static ImmutableMapMarkerWrapper.Builder builder() {
    return new ImmutableMapMarkerWrapper.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableMapMarkerWrapper ImmutableMapMarkerWrapper}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_MAP_MARKER = 0x1L;
    private static final long INIT_BIT_HERE_MAP_MARKER = 0x2L;
    private long initBits = 0x3L;

    private MapMarker mapMarker;
    private com.here.android.mpa.mapping.MapMarker hereMapMarker;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code MapMarkerWrapper} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(MapApiManager.MapMarkerWrapper instance) {
      Preconditions.checkNotNull(instance, "instance");
      mapMarker(instance.getMapMarker());
      hereMapMarker(instance.getHereMapMarker());
      return this;
    }

    /**
     * Initializes the value for the {@link MapApiManager.MapMarkerWrapper#getMapMarker() mapMarker} attribute.
     * @param mapMarker The value for mapMarker
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder mapMarker(MapMarker mapMarker) {
      this.mapMarker = Preconditions.checkNotNull(mapMarker, "mapMarker");
      initBits &= ~INIT_BIT_MAP_MARKER;
      return this;
    }

    /**
     * Initializes the value for the {@link MapApiManager.MapMarkerWrapper#getHereMapMarker() hereMapMarker} attribute.
     * @param hereMapMarker The value for hereMapMarker
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder hereMapMarker(com.here.android.mpa.mapping.MapMarker hereMapMarker) {
      this.hereMapMarker = Preconditions.checkNotNull(hereMapMarker, "hereMapMarker");
      initBits &= ~INIT_BIT_HERE_MAP_MARKER;
      return this;
    }

    /**
     * Builds a new {@link ImmutableMapMarkerWrapper ImmutableMapMarkerWrapper}.
     * @return An immutable instance of MapMarkerWrapper
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableMapMarkerWrapper build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableMapMarkerWrapper(mapMarker, hereMapMarker);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_MAP_MARKER) != 0) attributes.add("mapMarker");
      if ((initBits & INIT_BIT_HERE_MAP_MARKER) != 0) attributes.add("hereMapMarker");
      return "Cannot build MapMarkerWrapper, some of required attributes are not set " + attributes;
    }
  }
}
