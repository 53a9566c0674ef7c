package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Doubles;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link Coordinates}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableCoordinates.builder()}.
 */
@SuppressWarnings({"all"})
@SuppressFBWarnings
public final class ImmutableCoordinates implements Coordinates {
  // Both attributes are required primitives with no absent state. The builder tracks whether they
  // were set with init bits, not with null.
  private final double longitude;
  private final double latitude;

  // Values are stored as given. No range check is applied to either coordinate.
  private ImmutableCoordinates(double longitude, double latitude) {
    this.longitude = longitude;
    this.latitude = latitude;
  }

  /**
   * longitude data
   */
  @JsonProperty("longitude")
  @Override
  public double getLongitude() {
    return longitude;
  }

  /**
   * latitude data
   */
  @JsonProperty("latitude")
  @Override
  public double getLatitude() {
    return latitude;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Coordinates#getLongitude() longitude} attribute.
   * A bitwise equality check of the double values is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for longitude
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCoordinates withLongitude(double value) {
    // Bitwise comparison treats NaN as equal to NaN and 0.0 as different from -0.0. So
    // withLongitude(-0.0) on 0.0 returns a new copy, while NaN on NaN returns this.
    if (Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(value)) {
      return this;
    }
    return new ImmutableCoordinates(value, this.latitude);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Coordinates#getLatitude() latitude} attribute.
   * A bitwise equality check of the double values is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for latitude
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCoordinates withLatitude(double value) {
    if (Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(value)) {
      return this;
    }
    return new ImmutableCoordinates(this.longitude, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableCoordinates} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableCoordinates
        && equalTo((ImmutableCoordinates) another);
  }

  private boolean equalTo(ImmutableCoordinates another) {
    // This uses the same bitwise rule as the with* methods. Doubles.hashCode also derives from
    // these bits, which keeps equals consistent with hashCode: two NaN values are equal and hash
    // alike, while 0.0 and -0.0 are neither.
    return Double.doubleToLongBits(longitude) == Double.doubleToLongBits(another.longitude)
        && Double.doubleToLongBits(latitude) == Double.doubleToLongBits(another.latitude);
  }

  /**
   * Computes a hash code from attributes: {@code longitude}, {@code latitude}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Computes h = h * 33 + hash for each attribute, starting from 5381 and wrapping on overflow.
    // Longitude is mixed in first, so swapping the two values generally changes the hash.
    int h = 5381;
    h += (h << 5) + Doubles.hashCode(longitude);
    h += (h << 5) + Doubles.hashCode(latitude);
    return h;
  }

  /**
   * Prints the immutable value {@code Coordinates} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // omitNullValues has no effect here, because both attributes are primitives and always print.
    return MoreObjects.toStringHelper("Coordinates")
        .omitNullValues()
        .add("longitude", longitude)
        .add("latitude", latitude)
        .toString();
  }

  // Holder for Jackson binding, converted by fromJson. Its getters throw, so it must not be passed
  // to copyOf or Builder.from.
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements Coordinates {
    double longitude;
    /**
     * The set flags separate an absent field from an explicit 0.0, which is a valid coordinate.
     */
    boolean longitudeIsSet;
    double latitude;
    boolean latitudeIsSet;
    @JsonProperty("longitude")
    public void setLongitude(double longitude) {
      this.longitude = longitude;
      this.longitudeIsSet = true;
    }
    @JsonProperty("latitude")
    public void setLatitude(double latitude) {
      this.latitude = latitude;
      this.latitudeIsSet = true;
    }
    @Override
    public double getLongitude() { throw new UnsupportedOperationException(); }
    @Override
    public double getLatitude() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableCoordinates fromJson(Json json) {
    ImmutableCoordinates.Builder builder = ImmutableCoordinates.builder();
    // A missing longitude or latitude leaves its init bit set, so build() throws instead of
    // defaulting to 0.0.
    if (json.longitudeIsSet) {
      builder.longitude(json.longitude);
    }
    if (json.latitudeIsSet) {
      builder.latitude(json.latitude);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link Coordinates} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable Coordinates instance
   */
  public static ImmutableCoordinates copyOf(Coordinates instance) {
    // An immutable instance is returned unchanged. Other implementations are read through both
    // getters.
    if (instance instanceof ImmutableCoordinates) {
      return (ImmutableCoordinates) instance;
    }
    return ImmutableCoordinates.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableCoordinates ImmutableCoordinates}.
   * @return A new ImmutableCoordinates builder
   */
  public static ImmutableCoordinates.Builder builder() {
    return new ImmutableCoordinates.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableCoordinates ImmutableCoordinates}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_LONGITUDE = 0x1L;
    private static final long INIT_BIT_LATITUDE = 0x2L;
    /**
     * 0x3 = INIT_BIT_LONGITUDE | INIT_BIT_LATITUDE. Both must be set before build() succeeds.
     */
    private long initBits = 0x3L;

    private double longitude;
    private double latitude;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code Coordinates} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(Coordinates instance) {
      // Both values are always copied, so a full copy clears both init bits.
      Preconditions.checkNotNull(instance, "instance");
      longitude(instance.getLongitude());
      latitude(instance.getLatitude());
      return this;
    }

    /**
     * Initializes the value for the {@link Coordinates#getLongitude() longitude} attribute.
     * @param longitude The value for longitude 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("longitude")
    public final Builder longitude(double longitude) {
      this.longitude = longitude;
      // Setting a value again is allowed. The bit is already clear and the last value wins.
      initBits &= ~INIT_BIT_LONGITUDE;
      return this;
    }

    /**
     * Initializes the value for the {@link Coordinates#getLatitude() latitude} attribute.
     * @param latitude The value for latitude 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("latitude")
    public final Builder latitude(double latitude) {
      this.latitude = latitude;
      initBits &= ~INIT_BIT_LATITUDE;
      return this;
    }

    /**
     * Builds a new {@link ImmutableCoordinates ImmutableCoordinates}.
     * @return An immutable instance of Coordinates
     * @throws IllegalStateException if any required attributes are missing
     */
    public ImmutableCoordinates build() {
      // Any remaining bit means a coordinate was never supplied.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableCoordinates(longitude, latitude);
    }

    /**
     * For example, with only longitude set, initBits is 0x2 and the message lists [latitude].
     */
    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<String>();
      if ((initBits & INIT_BIT_LONGITUDE) != 0) attributes.add("longitude");
      if ((initBits & INIT_BIT_LATITUDE) != 0) attributes.add("latitude");
      return "Cannot build Coordinates, some of required attributes are not set " + attributes;
    }
  }
}
