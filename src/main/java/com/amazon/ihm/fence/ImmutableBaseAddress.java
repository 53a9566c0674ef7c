package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Immutable implementation of {@link BaseAddress}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableBaseAddress.builder()}.
 */
@SuppressFBWarnings
public final class ImmutableBaseAddress implements BaseAddress {
  /**
   * Every attribute except id may be null. id holds absence as Optional.absent() and is compared
   * with Optional equality, while the strings use the null-safe Objects.equal.
   */
  private final Optional<String> id;
  private final String addressLine1;
  private final String addressLine2;
  private final String addressLine3;
  private final String city;
  private final String stateOrRegion;
  private final String postalCode;
  private final String country;
  private final String countryCode;

  private ImmutableBaseAddress(
      Optional<String> id,
      String addressLine1,
      String addressLine2,
      String addressLine3,
      String city,
      String stateOrRegion,
      String postalCode,
      String country,
      String countryCode) {
    this.id = id;
    this.addressLine1 = addressLine1;
    this.addressLine2 = addressLine2;
    this.addressLine3 = addressLine3;
    this.city = city;
    this.stateOrRegion = stateOrRegion;
    this.postalCode = postalCode;
    this.country = country;
    this.countryCode = countryCode;
  }

  /**
   * The id for this address.
   * @return The value of the {@code id} attribute
   */
  @JsonProperty("addressId")
  @Override
  public Optional<String> getId() {
    return id;
  }

  /**
   * Address line 1.
   * @return The value of the {@code addressLine1} attribute
   */
  @JsonProperty("addressLine1")
  @Override
  public String getAddressLine1() {
    return addressLine1;
  }

  /**
   * Address line 2.
   * @return The value of the {@code addressLine2} attribute
   */
  @JsonProperty("addressLine2")
  @Override
  public String getAddressLine2() {
    return addressLine2;
  }

  /**
   * Address line 3.
   * @return The value of the {@code addressLine3} attribute
   */
  @JsonProperty("addressLine3")
  @Override
  public String getAddressLine3() {
    return addressLine3;
  }

  /**
   * City.
   * @return The value of the {@code city} attribute
   */
  @JsonProperty("city")
  @Override
  public String getCity() {
    return city;
  }

  /**
   * State or Region.
   * @return The value of the {@code stateOrRegion} attribute
   */
  @JsonProperty("stateOrRegion")
  @Override
  public String getStateOrRegion() {
    return stateOrRegion;
  }

  /**
   * Postal code.
   * @return The value of the {@code postalCode} attribute
   */
  @JsonProperty("postalCode")
  @Override
  public String getPostalCode() {
    return postalCode;
  }

  /**
   * Country.
   * @return The value of the {@code country} attribute
   */
  @JsonProperty("country")
  @Override
  public String getCountry() {
    return country;
  }

  /**
   * Country Code.
   * @return The value of the {@code countryCode} attribute
   */
  @JsonProperty("countryCode")
  @Override
  public String getCountryCode() {
    return countryCode;
  }

  /**
   * Copy the current immutable object by setting a present value for the optional {@link BaseAddress#getId() id} attribute.
   * @param value The value for id
   * @return A modified copy of {@code this} object
   */
  public final ImmutableBaseAddress withId(String value) {
    // Optional.of throws NullPointerException on null, so this overload cannot clear the id. To
    // clear it, pass Optional.absent() to the other overload.
    Optional<String> newValue = Optional.of(value);
    // Guava Optional equality compares the held values, so setting the id that is already present
    // returns this without copying.
    if (this.id.equals(newValue)) return this;
    return new ImmutableBaseAddress(
        newValue,
        this.addressLine1,
        this.addressLine2,
        this.addressLine3,
        this.city,
        this.stateOrRegion,
        this.postalCode,
        this.country,
        this.countryCode);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link BaseAddress#getId() id} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for id
   * @return A modified copy of {@code this} object
   */
  public final ImmutableBaseAddress withId(Optional<String> optional) {
    // The argument must not be null, and an absent value clears a present id.
    Optional<String> value = Preconditions.checkNotNull(optional, "id");
    if (this.id.equals(value)) return this;
    return new ImmutableBaseAddress(
        value,
        this.addressLine1,
        this.addressLine2,
        this.addressLine3,
        this.city,
        this.stateOrRegion,
        this.postalCode,
        this.country,
        this.countryCode);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BaseAddress#getAddressLine1() addressLine1} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for addressLine1
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBaseAddress withAddressLine1(String value) {
    // Null is accepted and two nulls count as equal, so clearing an already null line returns
    // this.
    if (Objects.equal(this.addressLine1, value)) return this;
    return new ImmutableBaseAddress(
        this.id,
        value,
        this.addressLine2,
        this.addressLine3,
        this.city,
        this.stateOrRegion,
        this.postalCode,
        this.country,
        this.countryCode);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BaseAddress#getAddressLine2() addressLine2} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for addressLine2
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBaseAddress withAddressLine2(String value) {
    if (Objects.equal(this.addressLine2, value)) return this;
    return new ImmutableBaseAddress(
        this.id,
        this.addressLine1,
        value,
        this.addressLine3,
        this.city,
        this.stateOrRegion,
        this.postalCode,
        this.country,
        this.countryCode);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BaseAddress#getAddressLine3() addressLine3} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for addressLine3
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBaseAddress withAddressLine3(String value) {
    if (Objects.equal(this.addressLine3, value)) return this;
    return new ImmutableBaseAddress(
        this.id,
        this.addressLine1,
        this.addressLine2,
        value,
        this.city,
        this.stateOrRegion,
        this.postalCode,
        this.country,
        this.countryCode);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BaseAddress#getCity() city} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for city
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBaseAddress withCity(String value) {
    if (Objects.equal(this.city, value)) return this;
    return new ImmutableBaseAddress(
        this.id,
        this.addressLine1,
        this.addressLine2,
        this.addressLine3,
        value,
        this.stateOrRegion,
        this.postalCode,
        this.country,
        this.countryCode);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BaseAddress#getStateOrRegion() stateOrRegion} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for stateOrRegion
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBaseAddress withStateOrRegion(String value) {
    if (Objects.equal(this.stateOrRegion, value)) return this;
    return new ImmutableBaseAddress(
        this.id,
        this.addressLine1,
        this.addressLine2,
        this.addressLine3,
        this.city,
        value,
        this.postalCode,
        this.country,
        this.countryCode);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BaseAddress#getPostalCode() postalCode} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for postalCode
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBaseAddress withPostalCode(String value) {
    if (Objects.equal(this.postalCode, value)) return this;
    return new ImmutableBaseAddress(
        this.id,
        this.addressLine1,
        this.addressLine2,
        this.addressLine3,
        this.city,
        this.stateOrRegion,
        value,
        this.country,
        this.countryCode);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BaseAddress#getCountry() country} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for country
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBaseAddress withCountry(String value) {
    if (Objects.equal(this.country, value)) return this;
    return new ImmutableBaseAddress(
        this.id,
        this.addressLine1,
        this.addressLine2,
        this.addressLine3,
        this.city,
        this.stateOrRegion,
        this.postalCode,
        value,
        this.countryCode);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BaseAddress#getCountryCode() countryCode} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for countryCode
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBaseAddress withCountryCode(String value) {
    if (Objects.equal(this.countryCode, value)) return this;
    return new ImmutableBaseAddress(
        this.id,
        this.addressLine1,
        this.addressLine2,
        this.addressLine3,
        this.city,
        this.stateOrRegion,
        this.postalCode,
        this.country,
        value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableBaseAddress} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableBaseAddress
        && equalTo((ImmutableBaseAddress) another);
  }

  private boolean equalTo(ImmutableBaseAddress another) {
    // Two instances that differ only in id, present versus absent, are unequal.
    return id.equals(another.id)
        && Objects.equal(addressLine1, another.addressLine1)
        && Objects.equal(addressLine2, another.addressLine2)
        && Objects.equal(addressLine3, another.addressLine3)
        && Objects.equal(city, another.city)
        && Objects.equal(stateOrRegion, another.stateOrRegion)
        && Objects.equal(postalCode, another.postalCode)
        && Objects.equal(country, another.country)
        && Objects.equal(countryCode, another.countryCode);
  }

  /**
   * Computes a hash code from attributes: {@code id}, {@code addressLine1}, {@code addressLine2}, {@code addressLine3}, {@code city}, {@code stateOrRegion}, {@code postalCode}, {@code country}, {@code countryCode}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // This uses the same h = 33 * h + attribute scheme over all nine attributes in declaration
    // order, and the first step gives 177573 + id.hashCode(). Objects.hashCode here is the Guava
    // varargs form, so each string adds 31 + its hash, and a null adds 31 rather than 0.
    int h = 5381;
    h += (h << 5) + id.hashCode();
    h += (h << 5) + Objects.hashCode(addressLine1);
    h += (h << 5) + Objects.hashCode(addressLine2);
    h += (h << 5) + Objects.hashCode(addressLine3);
    h += (h << 5) + Objects.hashCode(city);
    h += (h << 5) + Objects.hashCode(stateOrRegion);
    h += (h << 5) + Objects.hashCode(postalCode);
    h += (h << 5) + Objects.hashCode(country);
    h += (h << 5) + Objects.hashCode(countryCode);
    return h;
  }

  /**
   * Prints the immutable value {@code BaseAddress} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // An absent id and null strings are both left out, so an address with nothing set prints as
    // BaseAddress{}.
    return MoreObjects.toStringHelper("BaseAddress")
        .omitNullValues()
        .add("id", id.orNull())
        .add("addressLine1", addressLine1)
        .add("addressLine2", addressLine2)
        .add("addressLine3", addressLine3)
        .add("city", city)
        .add("stateOrRegion", stateOrRegion)
        .add("postalCode", postalCode)
        .add("country", country)
        .add("countryCode", countryCode)
        .toString();
  }

  /**
   * No attribute is required here, so build never throws. A JSON object with no known fields
   * yields an instance with every string null and id absent.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableBaseAddress fromJson(Json json) {
    Builder builder = ImmutableBaseAddress.builder();
    // Skipping null keeps the builder's absent default if the setter received null.
    if (json.id != null) {
      builder.id(json.id);
    }
    // A JSON null and a missing field both end as null here, so the two cannot be told apart
    // afterwards.
    if (json.addressLine1 != null) {
      builder.addressLine1(json.addressLine1);
    }
    if (json.addressLine2 != null) {
      builder.addressLine2(json.addressLine2);
    }
    if (json.addressLine3 != null) {
      builder.addressLine3(json.addressLine3);
    }
    if (json.city != null) {
      builder.city(json.city);
    }
    if (json.stateOrRegion != null) {
      builder.stateOrRegion(json.stateOrRegion);
    }
    if (json.postalCode != null) {
      builder.postalCode(json.postalCode);
    }
    if (json.country != null) {
      builder.country(json.country);
    }
    if (json.countryCode != null) {
      builder.countryCode(json.countryCode);
    }
    return builder.build();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements BaseAddress {
    /**
     * Field detection is off, so JSON binds only through the annotated setters. The getters below
     * throw because this type only carries parsed values into fromJson.
     */
    String addressLine1;
    String addressLine2;
    String addressLine3;
    String city;
    String country;
    String countryCode;
    String postalCode;
    String stateOrRegion;
    /**
     * Starts absent so that a missing addressId leaves id absent rather than null.
     */
    Optional<String> id = Optional.absent();
    /**
     * The JSON name is addressId, not id, matching the name on getId.
     */
    @JsonProperty("addressId")
    public void setId(Optional<String> id) {
      this.id = id;
    }
    @JsonProperty("addressLine1")
    public void setAddressLine1(String addressLine1) {
      this.addressLine1 = addressLine1;
    }
    @JsonProperty("addressLine2")
    public void setAddressLine2(String addressLine2) {
      this.addressLine2 = addressLine2;
    }
    @JsonProperty("addressLine3")
    public void setAddressLine3(String addressLine3) {
      this.addressLine3 = addressLine3;
    }
    @JsonProperty("city")
    public void setCity(String city) {
      this.city = city;
    }
    @JsonProperty("stateOrRegion")
    public void setStateOrRegion(String stateOrRegion) {
      this.stateOrRegion = stateOrRegion;
    }
    @JsonProperty("postalCode")
    public void setPostalCode(String postalCode) {
      this.postalCode = postalCode;
    }
    @JsonProperty("country")
    public void setCountry(String country) {
      this.country = country;
    }
    @JsonProperty("countryCode")
    public void setCountryCode(String countryCode) {
      this.countryCode = countryCode;
    }
    @Override
    public Optional<String> getId() { throw new UnsupportedOperationException(); }
    @Override
    public String getAddressLine1() { throw new UnsupportedOperationException(); }
    @Override
    public String getAddressLine2() { throw new UnsupportedOperationException(); }
    @Override
    public String getAddressLine3() { throw new UnsupportedOperationException(); }
    @Override
    public String getCity() { throw new UnsupportedOperationException(); }
    @Override
    public String getStateOrRegion() { throw new UnsupportedOperationException(); }
    @Override
    public String getPostalCode() { throw new UnsupportedOperationException(); }
    @Override
    public String getCountry() { throw new UnsupportedOperationException(); }
    @Override
    public String getCountryCode() { throw new UnsupportedOperationException(); }
  }
  /**
   * Creates an immutable copy of a {@link BaseAddress} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable BaseAddress instance
   */
  public static ImmutableBaseAddress copyOf(BaseAddress instance) {
    // Returns the same instance instead of a copy. A null argument reaches Builder.from and throws
    // NullPointerException.
    if (instance instanceof ImmutableBaseAddress) {
      return (ImmutableBaseAddress) instance;
    }
    return ImmutableBaseAddress.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableBaseAddress ImmutableBaseAddress}.
   * <pre>
   * ImmutableBaseAddress.builder()
   *    .id(String) // optional {@link BaseAddress#getId() id}
   *    .addressLine1(String | null) // nullable {@link BaseAddress#getAddressLine1() addressLine1}
   *    .addressLine2(String | null) // nullable {@link BaseAddress#getAddressLine2() addressLine2}
   *    .addressLine3(String | null) // nullable {@link BaseAddress#getAddressLine3() addressLine3}
   *    .city(String | null) // nullable {@link BaseAddress#getCity() city}
   *    .stateOrRegion(String | null) // nullable {@link BaseAddress#getStateOrRegion() stateOrRegion}
   *    .postalCode(String | null) // nullable {@link BaseAddress#getPostalCode() postalCode}
   *    .country(String | null) // nullable {@link BaseAddress#getCountry() country}
   *    .countryCode(String | null) // nullable {@link BaseAddress#getCountryCode() countryCode}
   *    .build();
   * </pre>
   * @return A new ImmutableBaseAddress builder
   */
  public static ImmutableBaseAddress.Builder builder() {
    return new ImmutableBaseAddress.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableBaseAddress ImmutableBaseAddress}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * Starts absent so that build yields an absent id when none is set.
     */
    private Optional<String> id = Optional.absent();
    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String city;
    private String stateOrRegion;
    private String postalCode;
    private String country;
    private String countryCode;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code BaseAddress} instance.
     * Non-null attribute values of the given instance replace those in the builder.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(BaseAddress instance) {
      Preconditions.checkNotNull(instance, "instance");
      // The cast selects the private overload. Without it, this call would resolve back to this
      // method and recurse without end.
      from((Object) instance);
      return this;
    }

    /**
     * Fill a builder with attribute values from the provided {@code Address} instance.
     * Non-null attribute values of the given instance replace those in the builder.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(Address instance) {
      Preconditions.checkNotNull(instance, "instance");
      // This is the same cast as above, so both public overloads share one copy routine.
      from((Object) instance);
      return this;
    }

    /**
     * Copies only when the object is an Address. It merges rather than replaces: null strings and
     * an absent id from the source leave the builder's current values in place, so no field can be
     * cleared through from.
     */
    private void from(Object object) {
      if (object instanceof Address) {
        Address instance = (Address) object;
        String stateOrRegionValue = instance.getStateOrRegion();
        if (stateOrRegionValue != null) {
          stateOrRegion(stateOrRegionValue);
        }
        String countryValue = instance.getCountry();
        if (countryValue != null) {
          country(countryValue);
        }
        String cityValue = instance.getCity();
        if (cityValue != null) {
          city(cityValue);
        }
        String countryCodeValue = instance.getCountryCode();
        if (countryCodeValue != null) {
          countryCode(countryCodeValue);
        }
        String postalCodeValue = instance.getPostalCode();
        if (postalCodeValue != null) {
          postalCode(postalCodeValue);
        }
        String addressLine1Value = instance.getAddressLine1();
        if (addressLine1Value != null) {
          addressLine1(addressLine1Value);
        }
        String addressLine2Value = instance.getAddressLine2();
        if (addressLine2Value != null) {
          addressLine2(addressLine2Value);
        }
        Optional<String> idOptional = instance.getId();
        if (idOptional.isPresent()) {
          id(idOptional);
        }
        String addressLine3Value = instance.getAddressLine3();
        if (addressLine3Value != null) {
          addressLine3(addressLine3Value);
        }
      }
    }

    /**
     * Initializes the optional value {@link BaseAddress#getId() id} to id.
     * @param id The value for id
     * @return {@code this} builder for chained invocation
     */
    public final Builder id(String id) {
      // Optional.of rejects null with NullPointerException. Leaving id unset gives absent.
      this.id = Optional.of(id);
      return this;
    }

    /**
     * Initializes the optional value {@link BaseAddress#getId() id} to id.
     * @param id The value for id
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("addressId")
    public final Builder id(Optional<String> id) {
      // Stored as given with no null check, and an absent value clears an id set earlier.
      this.id = id;
      return this;
    }

    /**
     * Initializes the value for the {@link BaseAddress#getAddressLine1() addressLine1} attribute.
     * @param addressLine1 The value for addressLine1 (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("addressLine1")
    public final Builder addressLine1(String addressLine1) {
      // Null is accepted and replaces any earlier value, unlike from, which skips nulls.
      this.addressLine1 = addressLine1;
      return this;
    }

    /**
     * Initializes the value for the {@link BaseAddress#getAddressLine2() addressLine2} attribute.
     * @param addressLine2 The value for addressLine2 (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("addressLine2")
    public final Builder addressLine2(String addressLine2) {
      this.addressLine2 = addressLine2;
      return this;
    }

    /**
     * Initializes the value for the {@link BaseAddress#getAddressLine3() addressLine3} attribute.
     * @param addressLine3 The value for addressLine3 (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("addressLine3")
    public final Builder addressLine3(String addressLine3) {
      this.addressLine3 = addressLine3;
      return this;
    }

    /**
     * Initializes the value for the {@link BaseAddress#getCity() city} attribute.
     * @param city The value for city (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("city")
    public final Builder city(String city) {
      this.city = city;
      return this;
    }

    /**
     * Initializes the value for the {@link BaseAddress#getStateOrRegion() stateOrRegion} attribute.
     * @param stateOrRegion The value for stateOrRegion (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("stateOrRegion")
    public final Builder stateOrRegion(String stateOrRegion) {
      this.stateOrRegion = stateOrRegion;
      return this;
    }

    /**
     * Initializes the value for the {@link BaseAddress#getPostalCode() postalCode} attribute.
     * @param postalCode The value for postalCode (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("postalCode")
    public final Builder postalCode(String postalCode) {
      this.postalCode = postalCode;
      return this;
    }

    /**
     * Initializes the value for the {@link BaseAddress#getCountry() country} attribute.
     * @param country The value for country (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("country")
    public final Builder country(String country) {
      this.country = country;
      return this;
    }

    /**
     * Initializes the value for the {@link BaseAddress#getCountryCode() countryCode} attribute.
     * @param countryCode The value for countryCode (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("countryCode")
    public final Builder countryCode(String countryCode) {
      this.countryCode = countryCode;
      return this;
    }

    /**
     * Builds a new {@link ImmutableBaseAddress ImmutableBaseAddress}.
     * @return An immutable instance of BaseAddress
     */
    public ImmutableBaseAddress build() {
      // There are no required attributes, so build never throws. The builder keeps its state, and
      // each call makes a new instance from it.
      return new ImmutableBaseAddress(
          id,
          addressLine1,
          addressLine2,
          addressLine3,
          city,
          stateOrRegion,
          postalCode,
          country,
          countryCode);
    }
  }
}
