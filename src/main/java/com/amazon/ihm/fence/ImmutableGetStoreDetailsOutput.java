package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * store is never null, because the Builder and withStore both reject null. hoursSummary and
 * displayMessage may be null. hoursThisWeek is always an ImmutableList, empty when nothing was
 * added.
 */
@SuppressFBWarnings()
public final class ImmutableGetStoreDetailsOutput
        implements GetStoreDetailsOutput {
    private final Store store;
    private final StyledString hoursSummary;
    private final StyledString displayMessage;
    private final com.google.common.collect.ImmutableList<StyledDayHours> hoursThisWeek;

    private ImmutableGetStoreDetailsOutput(
            Store store,
            StyledString hoursSummary,
            StyledString displayMessage,
            com.google.common.collect.ImmutableList<StyledDayHours> hoursThisWeek) {
        this.store = store;
        this.hoursSummary = hoursSummary;
        this.displayMessage = displayMessage;
        this.hoursThisWeek = hoursThisWeek;
    }

    /**
     * @return The value of the {@code store} attribute
     */
    @Override
    @JsonProperty("store")
    public Store getStore() {
        return store;
    }

    /**
     * @return The value of the {@code hoursSummary} attribute
     */
    @Override
    @JsonProperty("hoursSummary")
    public StyledString getHoursSummary() {
        return hoursSummary;
    }

    /**
     * @return The value of the {@code displayMessage} attribute
     */
    @Override
    @JsonProperty("displayMessage")
    public StyledString getDisplayMessage() {
        return displayMessage;
    }

    /**
     * @return The value of the {@code hoursThisWeek} attribute
     */
    @Override
    @JsonProperty("hoursThisWeek")
    public com.google.common.collect.ImmutableList<StyledDayHours> getHoursThisWeek() {
        return hoursThisWeek;
    }

    /**
     * Copy the current immutable object by setting a value for the {@link GetStoreDetailsOutput#getStore() store} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for store
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableGetStoreDetailsOutput withStore(Store value) {
        // This is an identity check only, so an equal but distinct Store still produces a new
        // copy. A null value is never identical to the non-null current store, so it reaches the
        // null check and throws NullPointerException.
        if (this.store == value) return this;
        Store newValue = Preconditions.checkNotNull(value, "store");
        return new ImmutableGetStoreDetailsOutput(newValue, this.hoursSummary, this.displayMessage, this.hoursThisWeek);
    }

    /**
     * Copy the current immutable object by setting a present value for the optional {@link GetStoreDetailsOutput#getHoursSummary() hoursSummary} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value The value for hoursSummary
     * @return A modified copy of {@code this} object
     */
    public final ImmutableGetStoreDetailsOutput withHoursSummary(StyledString value) {
        // hoursSummary is nullable, so null is accepted and clears the attribute. Identity, not
        // equals, decides whether this is returned.
        if (this.hoursSummary == value) return this;
        return new ImmutableGetStoreDetailsOutput(this.store, value, this.displayMessage, this.hoursThisWeek);
    }

    /**
     * Copy the current immutable object by setting a present value for the optional {@link GetStoreDetailsOutput#getDisplayMessage() displayMessage} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value The value for displayMessage
     * @return A modified copy of {@code this} object
     */
    public final ImmutableGetStoreDetailsOutput withDisplayMessage(StyledString value) {
        // The rules match withHoursSummary: null is accepted, and only the identical reference
        // returns this.
        if (this.displayMessage == value) return this;
        return new ImmutableGetStoreDetailsOutput(this.store, this.hoursSummary, value, this.hoursThisWeek);
    }

    /**
     * Copy the current immutable object with elements that replace the content of {@link GetStoreDetailsOutput#getHoursThisWeek() hoursThisWeek}.
     * @param elements The elements to set
     * @return A modified copy of {@code this} object
     */
    public final ImmutableGetStoreDetailsOutput withHoursThisWeek(StyledDayHours... elements) {
        // Always builds a new instance, even for the same elements. ImmutableList.copyOf throws
        // NullPointerException on a null element.
        com.google.common.collect.ImmutableList<StyledDayHours> newValue = com.google.common.collect.ImmutableList.copyOf(elements);
        return new ImmutableGetStoreDetailsOutput(this.store, this.hoursSummary, this.displayMessage, newValue);
    }

    /**
     * Copy the current immutable object with elements that replace the content of {@link GetStoreDetailsOutput#getHoursThisWeek() hoursThisWeek}.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for hoursThisWeek
     * @return A modified copy of {@code this} object
     */
    public final ImmutableGetStoreDetailsOutput withHoursThisWeek(Iterable<? extends StyledDayHours> value) {
        // Passing this instance's own list returns this. Any other iterable, even with equal
        // elements, is copied into a new ImmutableList.
        if (this.hoursThisWeek == value) return this;
        com.google.common.collect.ImmutableList<StyledDayHours> newValue = com.google.common.collect.ImmutableList.copyOf(value);
        return new ImmutableGetStoreDetailsOutput(this.store, this.hoursSummary, this.displayMessage, newValue);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableGetStoreDetailsOutput} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
        if (this == another) return true;
        return another instanceof ImmutableGetStoreDetailsOutput
                && equalTo((ImmutableGetStoreDetailsOutput) another);
    }

    private boolean equalTo(ImmutableGetStoreDetailsOutput another) {
        // store and hoursThisWeek are never null, so they use equals directly. The two nullable
        // attributes go through Objects.equal.
        return store.equals(another.store)
                && Objects.equal(hoursSummary, another.hoursSummary)
                && Objects.equal(displayMessage, another.displayMessage)
                && hoursThisWeek.equals(another.hoursThisWeek);
    }

    /**
     * Computes a hash code from attributes: {@code store}, {@code hoursSummary}, {@code displayMessage}, {@code hoursThisWeek}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        // Computes h = 33 * h + hash for each attribute in declaration order, so reordering the
        // steps changes every hash value. After store alone, h is 177573 + store.hashCode(); a
        // null optional attribute contributes 0.
        int h = 5381;
        h += (h << 5) + store.hashCode();
        h += (h << 5) + Objects.hashCode(hoursSummary);
        h += (h << 5) + Objects.hashCode(displayMessage);
        h += (h << 5) + hoursThisWeek.hashCode();
        return h;
    }

    /**
     * Prints the immutable value {@code GetStoreDetailsOutput} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        // omitNullValues leaves an absent hoursSummary or displayMessage out of the text instead
        // of printing null.
        return MoreObjects.toStringHelper("GetStoreDetailsOutput")
                .omitNullValues()
                .add("store", store)
                .add("hoursSummary", hoursSummary)
                .add("displayMessage", displayMessage)
                .add("hoursThisWeek", hoursThisWeek)
                .toString();
    }

    /**
     * Creates an immutable copy of a {@link GetStoreDetailsOutput} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     * @param instance The instance to copy
     * @return A copied immutable GetStoreDetailsOutput instance
     */
    public static ImmutableGetStoreDetailsOutput copyOf(GetStoreDetailsOutput instance) {
        // Returns an existing immutable instance unchanged. Otherwise it reads every getter, so a
        // Json holder throws UnsupportedOperationException and a source with a null store throws
        // NullPointerException.
        if (instance instanceof ImmutableGetStoreDetailsOutput) {
            return (ImmutableGetStoreDetailsOutput) instance;
        }
        return ImmutableGetStoreDetailsOutput.builder()
                .from(instance)
                .build();
    }

    /**
     * Creates a builder for {@link ImmutableGetStoreDetailsOutput ImmutableGetStoreDetailsOutput}.
     * <pre>
     * ImmutableGetStoreDetailsOutput.builder()
     *    .store(com.amazon.ihm.fence.Store) // required {@link GetStoreDetailsOutput#getStore() store}
     *    .hoursSummary(com.amazon.ihm.fence.StyledString | null) // nullable {@link GetStoreDetailsOutput#getHoursSummary() hoursSummary}
     *    .displayMessage(com.amazon.ihm.fence.StyledString | null) // nullable {@link GetStoreDetailsOutput#getDisplayMessage() displayMessage}
     *    .addHoursThisWeek|addAllHoursThisWeek(com.amazon.ihm.fence.StyledDayHours) // {@link GetStoreDetailsOutput#getHoursThisWeek() hoursThisWeek} elements
     *    .build();
     * </pre>
     * @return A new ImmutableGetStoreDetailsOutput builder
     */
    public static ImmutableGetStoreDetailsOutput.Builder builder() {
        return new ImmutableGetStoreDetailsOutput.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableGetStoreDetailsOutput ImmutableGetStoreDetailsOutput}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    public static final class Builder {
        /**
         * Only store is required and tracked by a bit. The optional attributes and the list have
         * no bit, so build() succeeds without them.
         */
        private static final long INIT_BIT_STORE = 0x1L;
        private long initBits = 0x1L;

        private Store store;
        private StyledString hoursSummary;
        private StyledString displayMessage;
        /**
         * Starts empty, so a built value always has a non-null list even when no element was
         * added.
         */
        private com.google.common.collect.ImmutableList.Builder<StyledDayHours> hoursThisWeek = com.google.common.collect.ImmutableList.builder();

        private Builder() {
        }

        /**
         * Fill a builder with attribute values from the provided {@code GetStoreDetailsOutput} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         * Collection elements and entries will be added, not replaced.
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder from(GetStoreDetailsOutput instance) {
            Preconditions.checkNotNull(instance, "instance");
            // store is copied unconditionally, so a source with a null store throws
            // NullPointerException here.
            store(instance.getStore());
            StyledString hoursSummaryValue = instance.getHoursSummary();
            // A null optional value is skipped and does not overwrite one already set on this
            // builder.
            if (hoursSummaryValue != null) {
                hoursSummary(hoursSummaryValue);
            }
            StyledString displayMessageValue = instance.getDisplayMessage();
            if (displayMessageValue != null) {
                displayMessage(displayMessageValue);
            }
            // Elements are appended, not replaced. Calling from twice, or after addHoursThisWeek,
            // repeats elements in the list.
            addAllHoursThisWeek(instance.getHoursThisWeek());
            return this;
        }

        /**
         * Initializes the value for the {@link GetStoreDetailsOutput#getStore() store} attribute.
         * @param store The value for store 
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("store")
        public final Builder store(Store store) {
            // Rejects null with NullPointerException before clearing the required bit, so after a
            // failed call build() still fails.
            this.store = Preconditions.checkNotNull(store, "store");
            initBits &= ~INIT_BIT_STORE;
            return this;
        }

        /**
         * Initializes the optional value {@link GetStoreDetailsOutput#getHoursSummary() hoursSummary} to hoursSummary.
         * @param hoursSummary The value for hoursSummary
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("hoursSummary")
        public final Builder hoursSummary(StyledString hoursSummary) {
            // There is no null check here: null is a legal value and clears an earlier one.
            this.hoursSummary = hoursSummary;
            return this;
        }

        /**
         * Initializes the optional value {@link GetStoreDetailsOutput#getDisplayMessage() displayMessage} to displayMessage.
         * @param displayMessage The value for displayMessage
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("displayMessage")
        public final Builder displayMessage(StyledString displayMessage) {
            this.displayMessage = displayMessage;
            return this;
        }

        /**
         * Adds one element to {@link GetStoreDetailsOutput#getHoursThisWeek() hoursThisWeek} list.
         * @param element A hoursThisWeek element
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder addHoursThisWeek(StyledDayHours element) {
            // ImmutableList.Builder rejects a null element with NullPointerException.
            this.hoursThisWeek.add(element);
            return this;
        }

        /**
         * Adds elements to {@link GetStoreDetailsOutput#getHoursThisWeek() hoursThisWeek} list.
         * @param elements An array of hoursThisWeek elements
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder addHoursThisWeek(StyledDayHours... elements) {
            this.hoursThisWeek.add(elements);
            return this;
        }


        /**
         * Sets or replaces all elements for {@link GetStoreDetailsOutput#getHoursThisWeek() hoursThisWeek} list.
         * @param elements An iterable of hoursThisWeek elements
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("hoursThisWeek")
        public final Builder hoursThisWeek(Iterable<? extends StyledDayHours> elements) {
            // Replacing the list builder discards everything added before, unlike
            // addAllHoursThisWeek, which appends. Jackson binds the JSON property through this
            // method.
            this.hoursThisWeek = com.google.common.collect.ImmutableList.builder();
            return addAllHoursThisWeek(elements);
        }

        /**
         * Adds elements to {@link GetStoreDetailsOutput#getHoursThisWeek() hoursThisWeek} list.
         * @param elements An iterable of hoursThisWeek elements
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder addAllHoursThisWeek(Iterable<? extends StyledDayHours> elements) {
            this.hoursThisWeek.addAll(elements);
            return this;
        }

        /**
         * Builds a new {@link ImmutableGetStoreDetailsOutput ImmutableGetStoreDetailsOutput}.
         * @return An immutable instance of GetStoreDetailsOutput
         * @throws java.lang.IllegalStateException if any required attributes are missing
         */
        public ImmutableGetStoreDetailsOutput build() {
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            // The list is fixed when build() runs. Later additions to this builder do not change
            // the returned instance.
            return new ImmutableGetStoreDetailsOutput(store, hoursSummary, displayMessage, hoursThisWeek.build());
        }

        private String formatRequiredAttributesMessage() {
            List<String> attributes = new ArrayList<>();
            if ((initBits & INIT_BIT_STORE) != 0) attributes.add("store");
            return "Cannot build GetStoreDetailsOutput, some of required attributes are not set " + attributes;
        }
    }

    /**
     * Utility JSON mapping for Immutable type.
     * Instances of {@code GetStoreDetailsOutput} can not be deserialized directly, only through this static nested {@code Json} class.
     * It can be used with Jackson {@code ObjectMapper}:
     * <pre>
     *   ObjectMapper mapper = new ObjectMapper();
     *   mapper.readValue(jsonString, ImmutableGetStoreDetailsOutput.Json.class);
     * </pre>
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    @JsonDeserialize
    @Deprecated
    static final class Json implements GetStoreDetailsOutput {
        Store store;
        StyledString hoursSummary;
        StyledString displayMessage;
        /**
         * Defaults to an empty list, so JSON without hoursThisWeek yields an empty list rather
         * than null.
         */
        List<StyledDayHours> hoursThisWeek = com.google.common.collect.ImmutableList.of();

        @JsonProperty("store")
        public void setStore(Store store) {
            this.store = store;
        }

        @JsonProperty("hoursSummary")
        public void setHoursSummary(StyledString hoursSummary) {
            this.hoursSummary = hoursSummary;
        }

        @JsonProperty("displayMessage")
        public void setDisplayMessage(StyledString displayMessage) {
            this.displayMessage = displayMessage;
        }

        @JsonProperty("hoursThisWeek")
        public void setHoursThisWeek(List<StyledDayHours> hoursThisWeek) {
            this.hoursThisWeek = hoursThisWeek;
        }

        @Override
        public Store getStore() {
            // This holder only carries bound values into fromJson, so every getter throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public StyledString getHoursSummary() {
            throw new UnsupportedOperationException();
        }

        @Override
        public StyledString getDisplayMessage() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<StyledDayHours> getHoursThisWeek() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Construct a new immutable {@code GetStoreDetailsOutput} instance.
     * @param json A JSON-bindable data structure
     * @return An immutable value type
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    @Deprecated
    static ImmutableGetStoreDetailsOutput fromJson(Json json) {
        ImmutableGetStoreDetailsOutput.Builder builder = ImmutableGetStoreDetailsOutput.builder();
        // An absent or null store is skipped here. The required bit stays set, so build() throws
        // IllegalStateException naming store.
        if (json.store != null) {
            builder.store(json.store);
        }
        if (json.hoursSummary != null) {
            builder.hoursSummary(json.hoursSummary);
        }
        if (json.displayMessage != null) {
            builder.displayMessage(json.displayMessage);
        }
        // An explicit JSON null sets the list field to null. Skipping it here gives an empty list,
        // the same as an absent property.
        if (json.hoursThisWeek != null) {
            builder.addAllHoursThisWeek(json.hoursThisWeek);
        }
        return builder.build();
    }
}
