package com.amazon.ihm.fence.purchase;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable Store value. storeId is required and never null; name and timeZoneString may be
 * null. Equality and hashing cover all three fields.
 */
@SuppressFBWarnings
public final class ImmutableStore extends Store {
    private final String storeId;
    private final String name;
    private final String timeZoneString;

    /**
     * Private, so instances come only from the builder, fromJson, copyOf or the with-methods, and
     * each of those rejects a null storeId.
     */
    private ImmutableStore(String storeId, String name, String timeZoneString) {
        this.storeId = storeId;
        this.name = name;
        this.timeZoneString = timeZoneString;
    }

    /**
     * @return The value of the {@code storeId} attribute
     */
    @JsonProperty("storeId")
    @Override
    public String getStoreId() {
        return storeId;
    }

    /**
     * @return The value of the {@code name} attribute
     */
    @JsonProperty("name")
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return The value of the {@code timeZoneString} attribute
     */
    @JsonProperty("timeZone")
    @Override
    String getTimeZoneString() {
        // Serialized under the key "timeZone", not "timeZoneString". The builder setter and the
        // Json setter use the same key, so the value round-trips.
        return timeZoneString;
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Store#getStoreId() storeId} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for storeId
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStore withStoreId(String value) {
        // storeId is never null here, so equals(null) is false and a null value reaches the check
        // below, which throws NullPointerException. An equal value returns this without allocating
        // a new instance.
        if (this.storeId.equals(value)) return this;
        String newValue = Preconditions.checkNotNull(value, "storeId");
        return new ImmutableStore(newValue, this.name, this.timeZoneString);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Store#getName() name} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for name
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStore withName(String value) {
        // Either side may be null, hence the null-tolerant comparison.
        if (Objects.equal(this.name, value)) return this;
        return new ImmutableStore(this.storeId, value, this.timeZoneString);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Store#getTimeZoneString() timeZoneString} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for timeZoneString
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableStore withTimeZoneString(String value) {
        if (Objects.equal(this.timeZoneString, value)) return this;
        return new ImmutableStore(this.storeId, this.name, value);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableStore} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
        // Only another ImmutableStore can be equal, never a different Store subclass holding the
        // same values.
        if (this == another) return true;
        return another instanceof ImmutableStore
            && equalTo((ImmutableStore) another);
    }

    private boolean equalTo(ImmutableStore another) {
        // storeId is non-null by construction, so a plain equals is enough here. The other two
        // fields need the null-tolerant form.
        return storeId.equals(another.storeId)
            && Objects.equal(name, another.name)
            && Objects.equal(timeZoneString, another.timeZoneString);
    }

    /**
     * Computes a hash code from attributes: {@code storeId}, {@code name}, {@code timeZoneString}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        // Each step computes h = h * 33 + field hash, starting from 5381, and wraps on int
        // overflow. For example, the first step gives 5381 * 33 + hash = 177573 + hash. Guava's
        // Objects.hashCode is varargs, so each nullable field adds 31 + its hash, or 31 when it is
        // null.
        int h = 5381;
        h += (h << 5) + storeId.hashCode();
        h += (h << 5) + Objects.hashCode(name);
        h += (h << 5) + Objects.hashCode(timeZoneString);
        return h;
    }

    /**
     * Prints the immutable value {@code Store} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        // Labelled "Store". A null name or timeZoneString is left out of the text.
        return MoreObjects.toStringHelper("Store")
            .omitNullValues()
            .add("storeId", storeId)
            .add("name", name)
            .add("timeZoneString", timeZoneString)
            .toString();
    }

    /**
     * Construct a new immutable {@code Store} instance from its JSON representation.
     * @param json The JSON representation holding the attribute values
     * @return An immutable Store instance
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    @Deprecated
    static ImmutableStore fromJson(Json json) {
        // Jackson binds the whole object into Json through its setters, then hands it over here.
        // Only non-null values are passed on, so a missing storeId makes build throw
        // IllegalStateException.
        Builder builder = ImmutableStore.builder();
        if (json.storeId != null) {
            builder.storeId(json.storeId);
        }
        if (json.name != null) {
            builder.name(json.name);
        }
        if (json.timeZoneString != null) {
            builder.timeZoneString(json.timeZoneString);
        }
        return builder.build();
    }

    /**
     * Creates an immutable copy of a {@link Store} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     * @param instance The instance to copy
     * @return A copied immutable Store instance
     */
    public static ImmutableStore copyOf(Store instance) {
        // An instance that is already immutable is returned as is, without copying.
        if (instance instanceof ImmutableStore) {
            return (ImmutableStore) instance;
        }
        // Values are read through the accessors. A null storeId from the source throws
        // NullPointerException in the builder.
        return ImmutableStore.builder()
            .from(instance)
            .build();
    }

    /**
     * Creates a builder for {@link ImmutableStore ImmutableStore}.
     * <pre>
     * ImmutableStore.builder()
     *    .storeId(String) // required {@link Store#getStoreId() storeId}
     *    .name(String | null) // nullable {@link Store#getName() name}
     *    .timeZoneString(String | null) // nullable {@link Store#getTimeZoneString() timeZoneString}
     *    .build();
     * </pre>
     * @return A new ImmutableStore builder
     */
    public static ImmutableStore.Builder builder() {
        return new ImmutableStore.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableStore ImmutableStore}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    public static final class Builder {
        /**
         * Each required attribute owns one bit in initBits. The bit starts set, is cleared on
         * assignment, and build succeeds only when every bit is clear. Only storeId is required,
         * so the mask is 0x1.
         */
        private static final long INIT_BIT_STORE_ID = 0x1L;
        private long initBits = 0x1L;

        private String storeId;
        private String name;
        private String timeZoneString;

        private Builder() {
        }

        /**
         * Fill a builder with attribute values from the provided {@code Store} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder from(Store instance) {
            // storeId is always copied. A null name or timeZoneString leaves whatever the builder
            // already holds, rather than clearing it.
            Preconditions.checkNotNull(instance, "instance");
            storeId(instance.getStoreId());
            String nameValue = instance.getName();
            if (nameValue != null) {
                name(nameValue);
            }
            String timeZoneStringValue = instance.getTimeZoneString();
            if (timeZoneStringValue != null) {
                timeZoneString(timeZoneStringValue);
            }
            return this;
        }

        /**
         * Initializes the value for the {@link Store#getStoreId() storeId} attribute.
         * @param storeId The value for storeId 
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("storeId")
        public final Builder storeId(String storeId) {
            // Null is rejected before the bit is cleared, so a clear bit always means a non-null
            // storeId.
            this.storeId = Preconditions.checkNotNull(storeId, "storeId");
            initBits &= ~INIT_BIT_STORE_ID;
            return this;
        }

        /**
         * Initializes the value for the {@link Store#getName() name} attribute.
         * @param name The value for name (can be {@code null})
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("name")
        public final Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Initializes the value for the {@link Store#getTimeZoneString() timeZoneString} attribute.
         * @param timeZoneString The value for timeZoneString (can be {@code null})
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("timeZone")
        public final Builder timeZoneString(String timeZoneString) {
            this.timeZoneString = timeZoneString;
            return this;
        }

        /**
         * Builds a new {@link ImmutableStore ImmutableStore}.
         * @return An immutable instance of Store
         * @throws java.lang.IllegalStateException if any required attributes are missing
         */
        public ImmutableStore build() {
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableStore(storeId, name, timeZoneString);
        }

        private String formatRequiredAttributesMessage() {
            List<String> attributes = new ArrayList<String>();
            // Lists the names of unset required attributes, giving "[storeId]" when storeId was
            // never set.
            if ((initBits & INIT_BIT_STORE_ID) != 0) attributes.add("storeId");
            return "Cannot build Store, some of required attributes are not set " + attributes;
        }
    }

    /**
     * JSON representation of {@link ImmutableStore ImmutableStore}.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    @JsonDeserialize
    @Deprecated
    static final class Json extends Store {
        /**
         * A mutable holder that Jackson fills through the annotated setters. Field detection is
         * off, so only those setters are used. Its Store getters throw, because it exists only to
         * feed fromJson.
         */
        String storeId;
        String name;
        String timeZoneString;
        @JsonProperty("storeId")
        public void setStoreId(String storeId) {
            this.storeId = storeId;
        }

        @JsonProperty("name")
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Uses the same "timeZone" key as the getter on ImmutableStore.
         */
        @JsonProperty("timeZone")
        public void setTimeZoneString(String timeZoneString) {
            this.timeZoneString = timeZoneString;
        }

        @Override
        public String getStoreId() { throw new UnsupportedOperationException(); }

        @Override
        public String getName() { throw new UnsupportedOperationException(); }

        @Override
        String getTimeZoneString() { throw new UnsupportedOperationException(); }
    }
}
