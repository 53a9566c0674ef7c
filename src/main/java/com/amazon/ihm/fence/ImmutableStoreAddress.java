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

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link StoreAddress}.
 *
 * Use the builder to create immutable instances:
 * {@code ImmutableStoreAddress.builder()}. Use the static factory method to
 * create immutable instances: {@code ImmutableStoreAddress.copyOf()}.
 *
 */
@SuppressWarnings({ "all" })
@SuppressFBWarnings
public final class ImmutableStoreAddress implements StoreAddress {
    // Never null once built: both build() and withCoordinates enforce it.
    private final Coordinates coordinates;
    private final com.google.common.base.Optional<String> id;
    private final String addressLine1;
    private final String addressLine2;
    private final String addressLine3;
    private final String city;
    private final String stateOrRegion;
    private final String postalCode;
    private final String country;
    private final String countryCode;

    // Stores its arguments without checks. Every caller must already guarantee that coordinates is
    // non-null, because equalTo and hashCode dereference it.
    private ImmutableStoreAddress(Coordinates coordinates,
            com.google.common.base.Optional<String> id, String addressLine1,
            String addressLine2, String addressLine3, String city,
            String stateOrRegion, String postalCode, String country,
            String countryCode) {
        this.coordinates = coordinates;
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
     * @return The value of the {@code coordinates} attribute
     */
    @JsonProperty("coordinates")
    @Override
    public Coordinates getCoordinates() {
        return coordinates;
    }

    /**
     * @return The value of the {@code id} attribute
     */
    @JsonProperty("addressId")
    @Override
    public com.google.common.base.Optional<String> getId() {
        return id;
    }

    /**
     * @return The value of the {@code addressLine1} attribute
     */
    @JsonProperty("addressLine1")
    @Override
    public String getAddressLine1() {
        return addressLine1;
    }

    /**
     * @return The value of the {@code addressLine2} attribute
     */
    @JsonProperty("addressLine2")
    @Override
    public String getAddressLine2() {
        return addressLine2;
    }

    /**
     * @return The value of the {@code addressLine3} attribute
     */
    @JsonProperty("addressLine3")
    @Override
    public String getAddressLine3() {
        return addressLine3;
    }

    /**
     * @return The value of the {@code city} attribute
     */
    @JsonProperty("city")
    @Override
    public String getCity() {
        return city;
    }

    /**
     * @return The value of the {@code stateOrRegion} attribute
     */
    @JsonProperty("stateOrRegion")
    @Override
    public String getStateOrRegion() {
        return stateOrRegion;
    }

    /**
     * @return The value of the {@code postalCode} attribute
     */
    @JsonProperty("postalCode")
    @Override
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * @return The value of the {@code country} attribute
     */
    @JsonProperty("country")
    @Override
    public String getCountry() {
        return country;
    }

    /**
     * @return The value of the {@code countryCode} attribute
     */
    @JsonProperty("countryCode")
    @Override
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Copy the current immutable object by setting a value for the
     * {@link StoreAddress#getCoordinates() coordinates} attribute. A reference
     * equality check is used to prevent copying of the same value by returning
     * {@code this}.
     *
     * @param value
     *            A new value for coordinates
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStoreAddress withCoordinates(Coordinates value) {
        // This is a reference check only. A distinct but equal Coordinates still produces a new
        // copy. Because the current coordinates are never null, passing null skips this branch and
        // fails in checkNotNull with a NullPointerException.
        if (this.coordinates == value)
            return this;
        Coordinates newValue = Preconditions.checkNotNull(value, "coordinates");
        return new ImmutableStoreAddress(newValue, this.id, this.addressLine1,
                this.addressLine2, this.addressLine3, this.city,
                this.stateOrRegion, this.postalCode, this.country,
                this.countryCode);
    }

    /**
     * Copy the current immutable object by setting a <i>present</i> value for
     * the optional {@link StoreAddress#getId() id} attribute.
     *
     * @param value
     *            The value for id
     * @return A modified copy of {@code this} object
     */
    public final ImmutableStoreAddress withId(String value) {
        // Optional.of throws NullPointerException for a null value, so this overload cannot clear
        // the id. Use the Optional overload with absent() for that. A present value equal to the
        // current one returns this unchanged.
        com.google.common.base.Optional<String> newValue = com.google.common.base.Optional.of(value);
        if (this.id.equals(newValue))
            return this;
        return new ImmutableStoreAddress(this.coordinates, newValue, this.addressLine1,
                this.addressLine2, this.addressLine3, this.city,
                this.stateOrRegion, this.postalCode, this.country,
                this.countryCode);
    }

    /**
     * Copy the current immutable object by setting an optional value for the
     * {@link StoreAddress#getId() id} attribute. An equals check used to
     * prevent copying of the same value by returning {@code this}.
     *
     * @param optional
     *            A value for id
     * @return A modified copy of {@code this} object
     */
    public final ImmutableStoreAddress withId(com.google.common.base.Optional<String> optional) {
        com.google.common.base.Optional<String> value = Preconditions.checkNotNull(optional, "id");
        // The Optional passed in must not be null. An absent Optional clears the id.
        if (this.id.equals(value))
            return this;
        return new ImmutableStoreAddress(this.coordinates, value, this.addressLine1,
                this.addressLine2, this.addressLine3, this.city,
                this.stateOrRegion, this.postalCode, this.country,
                this.countryCode);
    }

    /**
     * Copy the current immutable object by setting a value for the
     * {@link StoreAddress#getAddressLine1() addressLine1} attribute. A value
     * equality check is used to prevent copying of the same value by returning
     * {@code this}.
     *
     * @param value
     *            A new value for addressLine1
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStoreAddress withAddressLine1(String value) {
        // Objects.equal is null-safe. Setting null when the field is already null returns this,
        // and null is accepted as a new value because these attributes are nullable.
        if (Objects.equal(this.addressLine1, value))
            return this;
        return new ImmutableStoreAddress(this.coordinates, this.id, value,
                this.addressLine2, this.addressLine3, this.city,
                this.stateOrRegion, this.postalCode, this.country,
                this.countryCode);
    }

    /**
     * Copy the current immutable object by setting a value for the
     * {@link StoreAddress#getAddressLine2() addressLine2} attribute. A value
     * equality check is used to prevent copying of the same value by returning
     * {@code this}.
     *
     * @param value
     *            A new value for addressLine2
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStoreAddress withAddressLine2(String value) {
        if (Objects.equal(this.addressLine2, value))
            return this;
        return new ImmutableStoreAddress(this.coordinates, this.id,
                this.addressLine1, value, this.addressLine3, this.city,
                this.stateOrRegion, this.postalCode, this.country,
                this.countryCode);
    }

    /**
     * Copy the current immutable object by setting a value for the
     * {@link StoreAddress#getAddressLine3() addressLine3} attribute. A value
     * equality check is used to prevent copying of the same value by returning
     * {@code this}.
     *
     * @param value
     *            A new value for addressLine3
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStoreAddress withAddressLine3(String value) {
        if (Objects.equal(this.addressLine3, value))
            return this;
        return new ImmutableStoreAddress(this.coordinates, this.id,
                this.addressLine1, this.addressLine2, value, this.city,
                this.stateOrRegion, this.postalCode, this.country,
                this.countryCode);
    }

    /**
     * Copy the current immutable object by setting a value for the
     * {@link StoreAddress#getCity() city} attribute. A value equality check is
     * used to prevent copying of the same value by returning {@code this}.
     *
     * @param value
     *            A new value for city
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStoreAddress withCity(String value) {
        if (Objects.equal(this.city, value))
            return this;
        return new ImmutableStoreAddress(this.coordinates, this.id,
                this.addressLine1, this.addressLine2, this.addressLine3, value,
                this.stateOrRegion, this.postalCode, this.country,
                this.countryCode);
    }

    /**
     * Copy the current immutable object by setting a value for the
     * {@link StoreAddress#getStateOrRegion() stateOrRegion} attribute. A value
     * equality check is used to prevent copying of the same value by returning
     * {@code this}.
     *
     * @param value
     *            A new value for stateOrRegion
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStoreAddress withStateOrRegion(String value) {
        if (Objects.equal(this.stateOrRegion, value))
            return this;
        return new ImmutableStoreAddress(this.coordinates, this.id,
                this.addressLine1, this.addressLine2, this.addressLine3,
                this.city, value, this.postalCode, this.country,
                this.countryCode);
    }

    /**
     * Copy the current immutable object by setting a value for the
     * {@link StoreAddress#getPostalCode() postalCode} attribute. A value
     * equality check is used to prevent copying of the same value by returning
     * {@code this}.
     *
     * @param value
     *            A new value for postalCode
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStoreAddress withPostalCode(String value) {
        if (Objects.equal(this.postalCode, value))
            return this;
        return new ImmutableStoreAddress(this.coordinates, this.id,
                this.addressLine1, this.addressLine2, this.addressLine3,
                this.city, this.stateOrRegion, value, this.country,
                this.countryCode);
    }

    /**
     * Copy the current immutable object by setting a value for the
     * {@link StoreAddress#getCountry() country} attribute. A value equality
     * check is used to prevent copying of the same value by returning
     * {@code this}.
     *
     * @param value
     *            A new value for country
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStoreAddress withCountry(String value) {
        if (Objects.equal(this.country, value))
            return this;
        return new ImmutableStoreAddress(this.coordinates, this.id,
                this.addressLine1, this.addressLine2, this.addressLine3,
                this.city, this.stateOrRegion, this.postalCode, value,
                this.countryCode);
    }

    /**
     * Copy the current immutable object by setting a value for the
     * {@link StoreAddress#getCountryCode() countryCode} attribute. A value
     * equality check is used to prevent copying of the same value by returning
     * {@code this}.
     *
     * @param value
     *            A new value for countryCode
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStoreAddress withCountryCode(String value) {
        if (Objects.equal(this.countryCode, value))
            return this;
        return new ImmutableStoreAddress(this.coordinates, this.id,
                this.addressLine1, this.addressLine2, this.addressLine3,
                this.city, this.stateOrRegion, this.postalCode, this.country,
                value);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableStoreAddress}
     * that have equal attribute values.
     *
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
        if (this == another)
            return true;
        // The check is instanceof ImmutableStoreAddress, not StoreAddress. Another StoreAddress
        // implementation with the same values is never equal to this one.
        return another instanceof ImmutableStoreAddress
                && equalTo((ImmutableStoreAddress) another);
    }

    private boolean equalTo(ImmutableStoreAddress another) {
        // coordinates is dereferenced directly because build() and withCoordinates both reject
        // null and no other path sets it. The nullable string fields go through the null-tolerant
        // Objects.equal. id is compared with Optional.equals, so two absent ids are equal.
        return coordinates.equals(another.coordinates)
                && id.equals(another.id)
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
     * Computes a hash code from attributes: {@code coordinates}, {@code id},
     * {@code addressLine1}, {@code addressLine2}, {@code addressLine3},
     * {@code city}, {@code stateOrRegion}, {@code postalCode}, {@code country},
     * {@code countryCode}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        // Starts at 5381 and runs h = h * 33 + field for each attribute, since h += (h << 5) + x
        // equals h * 33 + x. Example: after the first step h is 5381 * 33 +
        // coordinates.hashCode(), which is 177573 + coordinates.hashCode(). Overflow wraps
        // silently in int arithmetic, which is harmless for a hash. The attribute order here must
        // stay in step with equalTo so that equal instances keep equal hashes.
        int h = 5381;
        h += (h << 5) + coordinates.hashCode();
        h += (h << 5) + id.hashCode();
        // Objects.hashCode takes varargs, so the single field is wrapped in a one-element array
        // and hashed with Arrays.hashCode. A null field therefore adds 31 instead of throwing, and
        // a non-null field adds 31 plus its own hash.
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
     * Prints the immutable value {@code StoreAddress} with attribute values.
     *
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        // omitNullValues drops null attributes from the output. id.orNull() turns an absent id
        // into null so it is left out too, rather than printed as an Optional.
        return MoreObjects.toStringHelper("StoreAddress").omitNullValues()
                .add("coordinates", coordinates).add("id", id.orNull())
                .add("addressLine1", addressLine1)
                .add("addressLine2", addressLine2)
                .add("addressLine3", addressLine3).add("city", city)
                .add("stateOrRegion", stateOrRegion)
                .add("postalCode", postalCode).add("country", country)
                .add("countryCode", countryCode).toString();
    }

    /**
     * Utility type used to correctly read immutable object from JSON
     * representation.
     */
    @Deprecated
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    static ImmutableStoreAddress fromJson(Json json) {
        // Jackson first binds the incoming JSON into a Json holder, as the delegating creator mode
        // requires, and then this method copies it into a builder. Each null check leaves the
        // builder default in place when a property was missing. A string attribute stays null, and
        // id stays absent.
        ImmutableStoreAddress.Builder builder = ImmutableStoreAddress.builder();
        if (json.coordinates != null) {
            builder.coordinates(json.coordinates);
        }
        if (json.id != null) {
            // json.id is an Optional here, so this calls the Optional overload of id and keeps an
            // explicit absent value as absent.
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
        // JSON that lacks "coordinates" reaches this call with the required bit still set, so
        // deserialization fails with the IllegalStateException from build().
        return builder.build();
    }

    /**
     * Creates an immutable copy of a {@link StoreAddress} value. Uses accessors
     * to get values to initialize the new immutable instance. If an instance is
     * already immutable, it is returned as is.
     *
     * @param instance
     *            The instance to copy
     * @return A copied immutable StoreAddress instance
     */
    public static ImmutableStoreAddress copyOf(StoreAddress instance) {
        // An instance that is already immutable is returned as is, so identity is preserved and
        // nothing is copied.
        if (instance instanceof ImmutableStoreAddress) {
            return (ImmutableStoreAddress) instance;
        }
        // A null instance reaches from(StoreAddress) and fails there with a NullPointerException
        // naming "instance".
        return ImmutableStoreAddress.builder().from(instance).build();
    }

    /**
     * Creates a builder for {@link ImmutableStoreAddress ImmutableStoreAddress}
     * . <pre>
     * ImmutableStoreAddress.builder()
     *    .coordinates(Coordinates) // required {@link StoreAddress#getCoordinates() coordinates}
     *    .id(String) // optional {@link StoreAddress#getId() id}
     *    .addressLine1(String | null) // nullable {@link StoreAddress#getAddressLine1() addressLine1}
     *    .addressLine2(String | null) // nullable {@link StoreAddress#getAddressLine2() addressLine2}
     *    .addressLine3(String | null) // nullable {@link StoreAddress#getAddressLine3() addressLine3}
     *    .city(String | null) // nullable {@link StoreAddress#getCity() city}
     *    .stateOrRegion(String | null) // nullable {@link StoreAddress#getStateOrRegion() stateOrRegion}
     *    .postalCode(String | null) // nullable {@link StoreAddress#getPostalCode() postalCode}
     *    .country(String | null) // nullable {@link StoreAddress#getCountry() country}
     *    .countryCode(String | null) // nullable {@link StoreAddress#getCountryCode() countryCode}
     *    .build();
     * </pre>
     *
     * @return A new ImmutableStoreAddress builder
     */
    public static ImmutableStoreAddress.Builder builder() {
        return new ImmutableStoreAddress.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableStoreAddress
     * ImmutableStoreAddress}. Initialize attributes and then invoke the
     * {@link #build()} method to create an immutable instance.
     * <p>
     * <em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    public static final class Builder {
        /**
         * Each required attribute owns one bit. Only coordinates is required, so only bit 0x1
         * exists. A new required attribute would need its own bit, that bit included in the
         * initial initBits, and a matching branch in formatRequiredAttributesMessage.
         */
        private static final long INIT_BIT_COORDINATES = 0x1L;
        /**
         * Starts with every required bit set. Example: 0x1 before coordinates() is called, and 0x0
         * after, which is the only state in which build() succeeds.
         */
        private long initBits = 0x1L;

        private Coordinates coordinates;
        /**
         * Defaults to absent, so a builder that never sets id builds an instance with an absent id
         * rather than a null one.
         */
        private com.google.common.base.Optional<String> id = com.google.common.base.Optional.absent();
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
         * Fill a builder with attribute values from the provided {@code StoreAddress} instance.
         *
         * @param instance
         *            The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder from(StoreAddress instance) {
            Preconditions.checkNotNull(instance, "instance");
            // The cast to Object selects the private overload, which examines both interfaces
            // instead of recursing into this public method.
            from((Object) instance);
            return this;
        }

        /**
         * Fill a builder with attribute values from the provided {@code Address} instance. Regular attribute values
         * will be copied, which may then be overwritten by {@link #addressLine1(String) addressLine1},
         * {@link #addressLine2(String) addressLine2}, {@link #addressLine3(String) addressLine3},
         * {@link #city(String) city}, {@link #stateOrRegion(String) stateOrRegion},
         * {@link #postalCode(String) postalCode}, {@link #country(String) country},
         * {@link #countryCode(String) countryCode}.
         *
         * @param instance
         *            The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder from(Address instance) {
            Preconditions.checkNotNull(instance, "instance");
            from((Object) instance);
            return this;
        }

        private void from(Object object) {
            // coordinates are copied only when the source is a StoreAddress. A plain Address
            // leaves the builder's coordinates, and its required bit, as they were. A null
            // getCoordinates() result fails in coordinates() with a NullPointerException.
            if (object instanceof StoreAddress) {
                StoreAddress instance = (StoreAddress) object;
                coordinates(instance.getCoordinates());
            }
            // Every field other than coordinates is copied only when the object is also an
            // Address.
            if (object instanceof Address) {
                Address instance = (Address) object;
                String stateOrRegionValue = instance.getStateOrRegion();
                // Only non-null values are copied. A value already set on the builder therefore
                // survives when the source returns null for that field.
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
                // Only a present id overwrites the builder. An absent id on the source keeps
                // whatever id the builder already held.
                com.google.common.base.Optional<String> idOptional = instance.getId();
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
         * Initializes the value for the {@link StoreAddress#getCoordinates() coordinates} attribute.
         *
         * @param coordinates
         *            The value for coordinates
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("coordinates")
        public final Builder coordinates(Coordinates coordinates) {
            // Rejects null before clearing the bit. A failed call leaves coordinates still counted
            // as missing.
            this.coordinates = Preconditions.checkNotNull(coordinates, "coordinates");
            initBits &= ~INIT_BIT_COORDINATES;
            return this;
        }

        /**
         * Initializes the value for the {@link StoreAddress#getId() id} attribute.
         *
         * @param id
         *            The value for id
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder id(String id) {
            // Optional.of throws NullPointerException for a null id.
            this.id = com.google.common.base.Optional.of(id);
            return this;
        }

        /**
         * Initializes the optional value {@link StoreAddress#getId() id} to id.
         *
         * @param id
         *            The value for id
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("addressId")
        public final Builder id(com.google.common.base.Optional<String> id) {
            // The Optional is stored as given, and "addressId" in JSON binds here.
            this.id = id;
            return this;
        }
        
        /**
         * Initializes the value for the {@link StoreAddress#getAddressLine1() addressLine1} attribute.
         *
         * @param addressLine1
         *            The value for addressLine1 (can be {@code null})
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("addressLine1")
        public final Builder addressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
            return this;
        }

        /**
         * Initializes the value for the {@link StoreAddress#getAddressLine2() addressLine2} attribute.
         *
         * @param addressLine2
         *            The value for addressLine2 (can be {@code null})
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("addressLine2")
        public final Builder addressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
            return this;
        }

        /**
         * Initializes the value for the {@link StoreAddress#getAddressLine3() addressLine3} attribute.
         *
         * @param addressLine3
         *            The value for addressLine3 (can be {@code null})
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("addressLine3")
        public final Builder addressLine3(String addressLine3) {
            this.addressLine3 = addressLine3;
            return this;
        }

        /**
         * Initializes the value for the {@link StoreAddress#getCity() city} attribute.
         *
         * @param city
         *            The value for city (can be {@code null})
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("city")
        public final Builder city(String city) {
            this.city = city;
            return this;
        }

        /**
         * Initializes the value for the {@link StoreAddress#getStateOrRegion() stateOrRegion} attribute.
         *
         * @param stateOrRegion
         *            The value for stateOrRegion (can be {@code null})
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("stateOrRegion")
        public final Builder stateOrRegion(String stateOrRegion) {
            this.stateOrRegion = stateOrRegion;
            return this;
        }

        /**
         * Initializes the value for the {@link StoreAddress#getPostalCode() postalCode} attribute.
         *
         * @param postalCode
         *            The value for postalCode (can be {@code null})
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("postalCode")
        public final Builder postalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        /**
         * Initializes the value for the {@link StoreAddress#getCountry() country} attribute.
         *
         * @param country
         *            The value for country (can be {@code null})
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("country")
        public final Builder country(String country) {
            this.country = country;
            return this;
        }

        /**
         * Initializes the value for the {@link StoreAddress#getCountryCode() countryCode} attribute.
         *
         * @param countryCode
         *            The value for countryCode (can be {@code null})
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("countryCode")
        public final Builder countryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        /**
         * Builds a new {@link ImmutableStoreAddress ImmutableStoreAddress}.
         *
         * @return An immutable instance of StoreAddress
         * @throws java.lang.IllegalStateException
         *             if any required attributes are missing
         */
        public ImmutableStoreAddress build() {
            // Any bit still set means a required attribute was never supplied. The exception
            // message lists the missing names.
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableStoreAddress(coordinates, id, addressLine1, addressLine2, addressLine3, city, stateOrRegion, postalCode, country, countryCode);
        }

        /**
         * Builds the message from whichever required bits are still set. With only one required
         * bit, the list is either empty or [coordinates].
         */
        private String formatRequiredAttributesMessage() {
            List<String> attributes = new ArrayList<>();
            if ((initBits & INIT_BIT_COORDINATES) != 0)
                attributes.add("coordinates");
            // Example message when coordinates were never set: "Cannot build StoreAddress, some of
            // required attributes are not set [coordinates]".
            return "Cannot build StoreAddress, some of required attributes are not set " + attributes;
        }
    }

    /**
     * JSON Utility type
     **/
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    @JsonDeserialize
    @Deprecated
    static final class Json implements StoreAddress {
        /**
         * Field auto-detection is turned off for this class, so Jackson binds only through the
         * annotated setters. Their property names, including "addressId" for id, must match the
         * ones on the getters of the outer class.
         */
        Coordinates coordinates;
        /**
         * Defaults to absent so that JSON without "addressId" yields an absent id in fromJson.
         */
        com.google.common.base.Optional<String> id = com.google.common.base.Optional.absent();
        String addressLine1;
        String addressLine2;
        String addressLine3;
        String city;
        String stateOrRegion;
        String postalCode;
        String country;
        String countryCode;

        @JsonProperty("coordinates")
        public void setCoordinates(Coordinates coordinates) {
            this.coordinates = coordinates;
        }

        @JsonProperty("addressId")
        public void setId(com.google.common.base.Optional<String> id) {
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

        /**
         * This type only carries values from JSON into fromJson. Its getters are never meant to be
         * read and throw if they are called.
         */
        @Override
        public Coordinates getCoordinates() { throw new UnsupportedOperationException(); }
        @Override
        public com.google.common.base.Optional<String> getId() { throw new UnsupportedOperationException(); }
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
}
