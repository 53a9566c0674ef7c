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
 * Value type for a billing address. Every text field may be null and id is an Optional, so no
 * attribute is required and build never throws. Equality, hashing and toString all cover the same
 * nine attributes. A new attribute must be added to each of them, and also to the constructor,
 * with-methods, Builder, Json and fromJson.
 */
@SuppressFBWarnings
public final class ImmutableBillingAddress implements BillingAddress {
  /**
   * Absent when no address id was given. equals and hashCode call methods on it directly, so it
   * must not be null.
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

  /**
   * Stores the arguments as given, without checks. Only the Builder and the with-methods call it.
   */
  private ImmutableBillingAddress(Optional<String> id, String addressLine1, String addressLine2,
      String addressLine3, String city, String stateOrRegion, String postalCode, String country,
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
   * @return The value of the {@code id} attribute
   */
  @Override
  @JsonProperty("addressId")
  public Optional<String> getId() {
    return id;
  }

  /**
   * @return The value of the {@code addressLine1} attribute
   */
  @Override
  @JsonProperty("addressLine1")
  public String getAddressLine1() {
    return addressLine1;
  }

  /**
   * @return The value of the {@code addressLine2} attribute
   */
  @Override
  @JsonProperty("addressLine2")
  public String getAddressLine2() {
    return addressLine2;
  }

  /**
   * @return The value of the {@code addressLine3} attribute
   */
  @Override
  @JsonProperty("addressLine3")
  public String getAddressLine3() {
    return addressLine3;
  }

  /**
   * @return The value of the {@code city} attribute
   */
  @Override
  @JsonProperty("city")
  public String getCity() {
    return city;
  }

  /**
   * @return The value of the {@code stateOrRegion} attribute
   */
  @Override
  @JsonProperty("stateOrRegion")
  public String getStateOrRegion() {
    return stateOrRegion;
  }

  /**
   * @return The value of the {@code postalCode} attribute
   */
  @Override
  @JsonProperty("postalCode")
  public String getPostalCode() {
    return postalCode;
  }

  /**
   * @return The value of the {@code country} attribute
   */
  @Override
  @JsonProperty("country")
  public String getCountry() {
    return country;
  }

  /**
   * @return The value of the {@code countryCode} attribute
   */
  @Override
  @JsonProperty("countryCode")
  public String getCountryCode() {
    return countryCode;
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BillingAddress#getId id}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for id
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBillingAddress withId(String value) {
    // Optional.of rejects null, so a null value throws NullPointerException here. To clear the id,
    // pass Optional.absent() to the Optional overload.
    Optional<String> newValue = Optional.of(value);
    if (this.id.equals(newValue)) {
      return this;
    }
    return new ImmutableBillingAddress(newValue, this.addressLine1,
        this.addressLine2, this.addressLine3, this.city, this.stateOrRegion, this.postalCode,
        this.country, this.countryCode);
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BillingAddress#getId id}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for id
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBillingAddress withId(Optional<String> value) {
    Preconditions.checkNotNull(value, "id");
    // Compares whole Optionals, so passing an absent id to an instance whose id is already absent
    // returns this.
    if (this.id.equals(value)) {
      return this;
    }
    return new ImmutableBillingAddress(value, this.addressLine1,
        this.addressLine2, this.addressLine3, this.city, this.stateOrRegion, this.postalCode,
        this.country, this.countryCode);
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BillingAddress#getAddressLine1 addressLine1}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for addressLine1
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBillingAddress withAddressLine1(String value) {
    // Objects.equal treats two nulls as equal, so setting a null field to null again returns this.
    // Any real change, including to or from null, builds a new instance. The other string
    // with-methods below follow the same rule.
    if (Objects.equal(this.addressLine1, value)) {
      return this;
    }
    return new ImmutableBillingAddress(this.id, value,
        this.addressLine2, this.addressLine3, this.city, this.stateOrRegion, this.postalCode,
        this.country, this.countryCode);
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BillingAddress#getAddressLine2 addressLine2}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for addressLine2
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBillingAddress withAddressLine2(String value) {
    if (Objects.equal(this.addressLine2, value)) {
      return this;
    }
    return new ImmutableBillingAddress(this.id, this.addressLine1,
        value, this.addressLine3, this.city, this.stateOrRegion, this.postalCode,
        this.country, this.countryCode);
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BillingAddress#getAddressLine3 addressLine3}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for addressLine3
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBillingAddress withAddressLine3(String value) {
    if (Objects.equal(this.addressLine3, value)) {
      return this;
    }
    return new ImmutableBillingAddress(this.id, this.addressLine1,
        this.addressLine2, value, this.city, this.stateOrRegion, this.postalCode,
        this.country, this.countryCode);
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BillingAddress#getCity city}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for city
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBillingAddress withCity(String value) {
    if (Objects.equal(this.city, value)) {
      return this;
    }
    return new ImmutableBillingAddress(this.id, this.addressLine1,
        this.addressLine2, this.addressLine3, value, this.stateOrRegion, this.postalCode,
        this.country, this.countryCode);
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BillingAddress#getStateOrRegion stateOrRegion}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for stateOrRegion
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBillingAddress withStateOrRegion(String value) {
    if (Objects.equal(this.stateOrRegion, value)) {
      return this;
    }
    return new ImmutableBillingAddress(this.id, this.addressLine1,
        this.addressLine2, this.addressLine3, this.city, value, this.postalCode,
        this.country, this.countryCode);
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BillingAddress#getPostalCode postalCode}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for postalCode
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBillingAddress withPostalCode(String value) {
    if (Objects.equal(this.postalCode, value)) {
      return this;
    }
    return new ImmutableBillingAddress(this.id, this.addressLine1,
        this.addressLine2, this.addressLine3, this.city, this.stateOrRegion, value,
        this.country, this.countryCode);
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BillingAddress#getCountry country}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for country
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBillingAddress withCountry(String value) {
    if (Objects.equal(this.country, value)) {
      return this;
    }
    return new ImmutableBillingAddress(this.id, this.addressLine1,
        this.addressLine2, this.addressLine3, this.city, this.stateOrRegion, this.postalCode,
        value, this.countryCode);
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BillingAddress#getCountryCode countryCode}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for countryCode
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBillingAddress withCountryCode(String value) {
    if (Objects.equal(this.countryCode, value)) {
      return this;
    }
    return new ImmutableBillingAddress(this.id, this.addressLine1,
        this.addressLine2, this.addressLine3, this.city, this.stateOrRegion, this.postalCode,
        this.country, value);
  }

  /**
   * This instance is equal to all instances of {@code BillingAddress} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    // Only another ImmutableBillingAddress can compare equal. A different BillingAddress
    // implementation holding the same values yields false.
    if (this == another) {
      return true;
    }
    return another instanceof ImmutableBillingAddress
        && equalTo((ImmutableBillingAddress) another);
  }

  private boolean equalTo(ImmutableBillingAddress another) {
    // id is an Optional rather than a nullable field, so it is compared with equals directly. The
    // string fields use the null-tolerant comparison.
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
    // Each step computes h = h * 33 + fieldHash, and int overflow wraps silently. For example, a
    // first field hashing to 0 turns 5381 into 177573. Null strings hash as 0. The fields hashed
    // must match those compared in equalTo, so that equal instances hash alike.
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
   * Prints the immutable value {@code BillingAddress} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // omitNullValues drops null fields, and orNull turns an absent id into null, so an absent id
    // is left out of the output as well.
    return MoreObjects.toStringHelper("BillingAddress")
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
   * Construct a new immutable {@code BillingAddress} instance.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableBillingAddress fromJson(Json json) {
    // Jackson first fills the Json holder through its setters, then this copies it into a builder.
    // Fields missing from the input stay null in the holder and are skipped, which leaves the
    // builder defaults of null strings and an absent id.
    Builder builder = ImmutableBillingAddress.builder();
      if (json.id != null) {
        builder.id(json.id);
      }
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
   * Creates an immutable copy of a {@link BillingAddress} instance.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable BillingAddress instance
   */
  public static ImmutableBillingAddress copyOf(BillingAddress instance) {
    // An existing immutable instance is returned as is rather than copied. A null instance reaches
    // the builder's null check and throws NullPointerException.
    if (instance instanceof ImmutableBillingAddress) {
      return (ImmutableBillingAddress) instance;
    }
    return ImmutableBillingAddress.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableBillingAddress ImmutableBillingAddress}.
   * @return A new ImmutableBillingAddress builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of {@link ImmutableBillingAddress ImmutableBillingAddress}.
   */
  public static final class Builder {
    /**
     * Defaults are an absent id and null strings, so building at once yields an address with no
     * values.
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
      //nothing to construct here!
    }

    /**
     * Both overloads reject null with NullPointerException and share the private copy routine.
     */
    public final Builder from(Address instance) {
      Preconditions.checkNotNull(instance, "instance");
      from((Object) instance);
      return this;
    }

    public final Builder from(BillingAddress instance) {
      Preconditions.checkNotNull(instance, "instance");
      from((Object) instance);
      return this;
    }

    private void from(Object object) {
      // Copies only when the object is an Address; any other object leaves the builder unchanged.
      // Null strings and an absent id are skipped, so they never overwrite values set earlier on
      // this builder. Each field is read independently, so the order of these reads does not
      // matter.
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
     * Initializes value for {@link BillingAddress#getId id} to id.
     * @param id The value for id
     * @return {@code this} builder for chained invocation
     */
    public final Builder id(String id) {
      // Optional.of throws NullPointerException on a null id. Use the Optional overload to set an
      // absent id.
      this.id = Optional.of(id);
      return this;
    }

    /**
     * Initializes value for {@link BillingAddress#getId id} to id.
     * @param id The value for id
     * @return {@code this} builder for chained invocation
     */
    @JsonProperty("addressId")
    public final Builder id(Optional<String> id) {
      // Stored as given. The built instance calls methods on this Optional in equals and hashCode,
      // so null must not be passed.
      this.id = id;
      return this;
    }

    /**
     * Initializes value for {@link BillingAddress#getAddressLine1 addressLine1} to addressLine1.
     * @param addressLine1 The value for addressLine1
     * @return {@code this} builder for chained invocation
     */
    @JsonProperty("addressLine1")
    public final Builder addressLine1(String addressLine1) {
      this.addressLine1 = addressLine1;
      return this;
    }

    /**
     * Initializes value for {@link BillingAddress#getAddressLine2 addressLine2} to addressLine2.
     * @param addressLine2 The value for addressLine2
     * @return {@code this} builder for chained invocation
     */
    @JsonProperty("addressLine2")
    public final Builder addressLine2(String addressLine2) {
      this.addressLine2 = addressLine2;
      return this;
    }

    /**
     * Initializes value for {@link BillingAddress#getAddressLine3 addressLine3} to addressLine3.
     * @param addressLine3 The value for addressLine3
     * @return {@code this} builder for chained invocation
     */
    @JsonProperty("addressLine3")
    public final Builder addressLine3(String addressLine3) {
      this.addressLine3 = addressLine3;
      return this;
    }

    /**
     * Initializes value for {@link BillingAddress#getCity city} to city.
     * @param city The value for city
     * @return {@code this} builder for chained invocation
     */
    @JsonProperty("city")
    public final Builder city(String city) {
      this.city = city;
      return this;
    }

    /**
     * Initializes value for {@link BillingAddress#getStateOrRegion stateOrRegion} to stateOrRegion.
     * @param stateOrRegion The value for stateOrRegion
     * @return {@code this} builder for chained invocation
     */
    @JsonProperty("stateOrRegion")
    public final Builder stateOrRegion(String stateOrRegion) {
      this.stateOrRegion = stateOrRegion;
      return this;
    }

    /**
     * Initializes value for {@link BillingAddress#getPostalCode postalCode} to postalCode.
     * @param postalCode The value for postalCode
     * @return {@code this} builder for chained invocation
     */
    @JsonProperty("postalCode")
    public final Builder postalCode(String postalCode) {
      this.postalCode = postalCode;
      return this;
    }

    /**
     * Initializes value for {@link BillingAddress#getCountry country} to country.
     * @param country The value for country
     * @return {@code this} builder for chained invocation
     */
    @JsonProperty("country")
    public final Builder country(String country) {
      this.country = country;
      return this;
    }

    /**
     * Initializes value for {@link BillingAddress#getCountryCode countryCode} to countryCode.
     * @param countryCode The value for countryCode
     * @return {@code this} builder for chained invocation
     */
    @JsonProperty("countryCode")
    public final Builder countryCode(String countryCode) {
      this.countryCode = countryCode;
      return this;
    }

    /**
     * Builds a new {@link ImmutableBillingAddress ImmutableBillingAddress}.
     * @return An immutable instance of BillingAddress
     */
    public ImmutableBillingAddress build() {
      // No required attributes are checked here, so every mix of set and unset fields builds.
      return new ImmutableBillingAddress(this.id, this.addressLine1,
          this.addressLine2, this.addressLine3, this.city, this.stateOrRegion, this.postalCode,
          this.country, this.countryCode);
    }
  }

  /**
   * Field auto-detection is off, so Jackson binds input only through the annotated setters. These
   * use the same property names as the getters, including addressId for id. This holder only
   * carries parsed values into fromJson. Its getters throw UnsupportedOperationException and must
   * not be read.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  @Deprecated
  static final class Json implements BillingAddress {
    /**
     * Starts absent, so input without addressId leaves id absent.
     */
    Optional<String> id = Optional.absent();
    String addressLine1;
    String addressLine2;
    String addressLine3;
    String city;
    String stateOrRegion;
    String postalCode;
    String country;
    String countryCode;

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
    public Optional<String> getId() {
      throw new UnsupportedOperationException();
    }
    @Override
    public String getAddressLine1() {
      throw new UnsupportedOperationException();
    }
    @Override
    public String getAddressLine2() {
      throw new UnsupportedOperationException();
    }
    @Override
    public String getAddressLine3() {
      throw new UnsupportedOperationException();
    }
    @Override
    public String getCity() {
      throw new UnsupportedOperationException();
    }
    @Override
    public String getStateOrRegion() {
      throw new UnsupportedOperationException();
    }
    @Override
    public String getPostalCode() {
      throw new UnsupportedOperationException();
    }
    @Override
    public String getCountry() {
      throw new UnsupportedOperationException();
    }
    @Override
    public String getCountryCode() {
      throw new UnsupportedOperationException();
    }
  }
}
