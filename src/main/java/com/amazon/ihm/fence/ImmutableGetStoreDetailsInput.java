package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one required storeId, which is never null once built. Instances come only from the
 * Builder, withStoreId or fromJson, and each of these rejects a null storeId.
 */
@SuppressFBWarnings()
public final class ImmutableGetStoreDetailsInput
        implements GetStoreDetailsInput {
    private final String storeId;

    private ImmutableGetStoreDetailsInput(String storeId) {
        this.storeId = storeId;
    }

    /**
     * @return The value of the {@code storeId} attribute
     */
    @Override
    @JsonProperty("storeId")
    public String getStoreId() {
        return storeId;
    }

    /**
     * Copy the current immutable object by setting a value for the {@link GetStoreDetailsInput#getStoreId() storeId} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for storeId
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableGetStoreDetailsInput withStoreId(String value) {
        // Returns this when the new value equals the current one. A null value fails this test and
        // then throws NullPointerException on the next line, so storeId stays non-null.
        if (this.storeId.equals(value)) return this;
        String newValue = Preconditions.checkNotNull(value, "storeId");
        return new ImmutableGetStoreDetailsInput(newValue);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableGetStoreDetailsInput} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
        if (this == another) return true;
        return another instanceof ImmutableGetStoreDetailsInput
                && equalTo((ImmutableGetStoreDetailsInput) another);
    }

    /**
     * storeId is compared without a null check because no path can leave it null.
     */
    private boolean equalTo(ImmutableGetStoreDetailsInput another) {
        return storeId.equals(another.storeId);
    }

    /**
     * Computes a hash code from attributes: {@code storeId}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        // Each attribute step computes h = 33 * h + hash. With this single attribute the result is
        // 177573 + storeId.hashCode(), wrapping on int overflow.
        int h = 5381;
        h += (h << 5) + storeId.hashCode();
        return h;
    }

    /**
     * Prints the immutable value {@code GetStoreDetailsInput} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper("GetStoreDetailsInput")
                .omitNullValues()
                .add("storeId", storeId)
                .toString();
    }

    /**
     * Creates an immutable copy of a {@link GetStoreDetailsInput} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     * @param instance The instance to copy
     * @return A copied immutable GetStoreDetailsInput instance
     */
    public static ImmutableGetStoreDetailsInput copyOf(GetStoreDetailsInput instance) {
        // An existing immutable instance is returned as is. Any other implementation is read
        // through its getters, so a Json holder passed here throws UnsupportedOperationException.
        if (instance instanceof ImmutableGetStoreDetailsInput) {
            return (ImmutableGetStoreDetailsInput) instance;
        }
        return ImmutableGetStoreDetailsInput.builder()
                .from(instance)
                .build();
    }

    /**
     * Creates a builder for {@link ImmutableGetStoreDetailsInput ImmutableGetStoreDetailsInput}.
     * <pre>
     * ImmutableGetStoreDetailsInput.builder()
     *    .storeId(String) // required {@link GetStoreDetailsInput#getStoreId() storeId}
     *    .build();
     * </pre>
     * @return A new ImmutableGetStoreDetailsInput builder
     */
    public static ImmutableGetStoreDetailsInput.Builder builder() {
        return new ImmutableGetStoreDetailsInput.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableGetStoreDetailsInput ImmutableGetStoreDetailsInput}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    public static final class Builder {
        /**
         * One bit per required attribute. initBits starts with the bit set and storeId() clears
         * it; build() refuses while any bit remains.
         */
        private static final long INIT_BIT_STORE_ID = 0x1L;
        private long initBits = 0x1L;

        private String storeId;

        private Builder() {
        }

        /**
         * Fill a builder with attribute values from the provided {@code StoreSpecificInput} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder from(StoreSpecificInput instance) {
            Preconditions.checkNotNull(instance, "instance");
            // The cast to Object selects the private overload. Without it, this call would resolve
            // to this same method and recurse without end.
            from((Object) instance);
            return this;
        }

        /**
         * Fill a builder with attribute values from the provided {@code GetStoreDetailsInput} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder from(GetStoreDetailsInput instance) {
            Preconditions.checkNotNull(instance, "instance");
            from((Object) instance);
            return this;
        }

        private void from(Object object) {
            // Only a StoreSpecificInput supplies storeId. Any other object leaves the builder
            // unchanged, and build() then throws unless storeId was set directly.
            if (object instanceof StoreSpecificInput) {
                StoreSpecificInput instance = (StoreSpecificInput) object;
                storeId(instance.getStoreId());
            }
        }

        /**
         * Initializes the value for the {@link GetStoreDetailsInput#getStoreId() storeId} attribute.
         * @param storeId The value for storeId
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("storeId")
        public final Builder storeId(String storeId) {
            // A null storeId throws NullPointerException here and leaves the required bit set.
            // Calling this twice keeps the last value.
            this.storeId = Preconditions.checkNotNull(storeId, "storeId");
            initBits &= ~INIT_BIT_STORE_ID;
            return this;
        }

        /**
         * Builds a new {@link ImmutableGetStoreDetailsInput ImmutableGetStoreDetailsInput}.
         * @return An immutable instance of GetStoreDetailsInput
         * @throws java.lang.IllegalStateException if any required attributes are missing
         */
        public ImmutableGetStoreDetailsInput build() {
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableGetStoreDetailsInput(storeId);
        }

        private String formatRequiredAttributesMessage() {
            List<String> attributes = new ArrayList<>();
            // Lists the names whose bits are still set, for example [storeId] when storeId was
            // never given.
            if ((initBits & INIT_BIT_STORE_ID) != 0) attributes.add("storeId");
            return "Cannot build GetStoreDetailsInput, some of required attributes are not set " + attributes;
        }
    }

    /**
     * Utility JSON mapping for Immutable type.
     * Instances of {@code GetStoreDetailsInput} can not be deserialized directly, only through this static nested {@code Json} class.
     * It can be used with Jackson {@code ObjectMapper}:
     * <pre>
     *   ObjectMapper mapper = new ObjectMapper();
     *   mapper.readValue(jsonString, ImmutableGetStoreDetailsInput.Json.class);
     * </pre>
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    @JsonDeserialize
    @Deprecated
    static final class Json implements GetStoreDetailsInput {
        /**
         * Jackson writes this only through the annotated setter. Field auto-detection is off, so
         * the field itself is not bound.
         */
        String storeId;

        @JsonProperty("storeId")
        public void setStoreId(String storeId) {
            this.storeId = storeId;
        }

        @Override
        public String getStoreId() {
            // This holder only carries bound values into fromJson and is never a usable value, so
            // its getter throws.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Construct a new immutable {@code GetStoreDetailsInput} instance.
     * @param json A JSON-bindable data structure
     * @return An immutable value type
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    @Deprecated
    static ImmutableGetStoreDetailsInput fromJson(Json json) {
        ImmutableGetStoreDetailsInput.Builder builder = ImmutableGetStoreDetailsInput.builder();
        // A missing or null storeId in the JSON is skipped here. The required bit stays set, so
        // build() throws IllegalStateException naming storeId.
        if (json.storeId != null) {
            builder.storeId(json.storeId);
        }
        return builder.build();
    }
}
