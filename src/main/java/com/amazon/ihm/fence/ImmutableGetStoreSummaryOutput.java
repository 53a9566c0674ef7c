package com.amazon.ihm.fence;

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
 * Holds a required name and two nullable StyledString attributes. name is never null, because the
 * Builder, withName and fromJson all route it through a null check.
 */
@SuppressFBWarnings()
public final class ImmutableGetStoreSummaryOutput
        implements GetStoreSummaryOutput {
    private final String name;
    private final StyledString hoursSummary;
    private final StyledString displayMessage;

    private ImmutableGetStoreSummaryOutput(
            String name,
            StyledString hoursSummary,
            StyledString displayMessage) {
        this.name = name;
        this.hoursSummary = hoursSummary;
        this.displayMessage = displayMessage;
    }

    /**
     * @return The value of the {@code name} attribute
     */
    @Override
    @JsonProperty("name")
    public String getName() {
        return name;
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
     * Copy the current immutable object by setting a value for the {@link GetStoreSummaryOutput#getName() name} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for name
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableGetStoreSummaryOutput withName(String value) {
        // Uses value equality, so an equal name returns this. A null value fails equals and then
        // throws NullPointerException.
        if (this.name.equals(value)) return this;
        String newValue = Preconditions.checkNotNull(value, "name");
        return new ImmutableGetStoreSummaryOutput(newValue, this.hoursSummary, this.displayMessage);
    }

    /**
     * Copy the current immutable object by setting a present value for the optional {@link GetStoreSummaryOutput#getHoursSummary() hoursSummary} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value The value for hoursSummary
     * @return A modified copy of {@code this} object
     */
    public final ImmutableGetStoreSummaryOutput withHoursSummary(StyledString value) {
        // Null is accepted and clears hoursSummary. Only the identical reference returns this, so
        // an equal but distinct StyledString still produces a copy.
        if (this.hoursSummary == value) return this;
        return new ImmutableGetStoreSummaryOutput(this.name, value, this.displayMessage);
    }

    /**
     * Copy the current immutable object by setting a present value for the optional {@link GetStoreSummaryOutput#getDisplayMessage() displayMessage} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value The value for displayMessage
     * @return A modified copy of {@code this} object
     */
    public final ImmutableGetStoreSummaryOutput withDisplayMessage(StyledString value) {
        // Null is accepted and clears displayMessage. Only the identical reference returns this.
        if (this.displayMessage == value) return this;
        return new ImmutableGetStoreSummaryOutput(this.name, this.hoursSummary, value);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableGetStoreSummaryOutput} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
        if (this == another) return true;
        return another instanceof ImmutableGetStoreSummaryOutput
                && equalTo((ImmutableGetStoreSummaryOutput) another);
    }

    private boolean equalTo(ImmutableGetStoreSummaryOutput another) {
        // name is compared directly because it is never null. The nullable attributes use
        // Objects.equal.
        return name.equals(another.name)
                && Objects.equal(hoursSummary, another.hoursSummary)
                && Objects.equal(displayMessage, another.displayMessage);
    }

    /**
     * Computes a hash code from attributes: {@code name}, {@code hoursSummary}, {@code displayMessage}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        // Each step computes h = 33 * h + hash, in declaration order. Example: with a name hash of
        // 1 and both optional attributes null, h goes 177574, then 5859942, then 193378086.
        int h = 5381;
        h += (h << 5) + name.hashCode();
        h += (h << 5) + Objects.hashCode(hoursSummary);
        h += (h << 5) + Objects.hashCode(displayMessage);
        return h;
    }

    /**
     * Prints the immutable value {@code GetStoreSummaryOutput} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        // Absent optional attributes are left out of the text rather than printed as null.
        return MoreObjects.toStringHelper("GetStoreSummaryOutput")
                .omitNullValues()
                .add("name", name)
                .add("hoursSummary", hoursSummary)
                .add("displayMessage", displayMessage)
                .toString();
    }

    /**
     * Creates an immutable copy of a {@link GetStoreSummaryOutput} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     * @param instance The instance to copy
     * @return A copied immutable GetStoreSummaryOutput instance
     */
    public static ImmutableGetStoreSummaryOutput copyOf(GetStoreSummaryOutput instance) {
        // Returns an existing immutable instance unchanged. Otherwise it reads every getter, so a
        // Json holder throws UnsupportedOperationException and a source with a null name throws
        // NullPointerException.
        if (instance instanceof ImmutableGetStoreSummaryOutput) {
            return (ImmutableGetStoreSummaryOutput) instance;
        }
        return ImmutableGetStoreSummaryOutput.builder()
                .from(instance)
                .build();
    }

    /**
     * Creates a builder for {@link ImmutableGetStoreSummaryOutput ImmutableGetStoreSummaryOutput}.
     * <pre>
     * ImmutableGetStoreSummaryOutput.builder()
     *    .name(String) // required {@link GetStoreSummaryOutput#getName() name}
     *    .hoursSummary(com.amazon.ihm.fence.StyledString | null) // nullable {@link GetStoreSummaryOutput#getHoursSummary() hoursSummary}
     *    .displayMessage(com.amazon.ihm.fence.StyledString | null) // nullable {@link GetStoreSummaryOutput#getDisplayMessage() displayMessage}
     *    .build();
     * </pre>
     * @return A new ImmutableGetStoreSummaryOutput builder
     */
    public static ImmutableGetStoreSummaryOutput.Builder builder() {
        return new ImmutableGetStoreSummaryOutput.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableGetStoreSummaryOutput ImmutableGetStoreSummaryOutput}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    public static final class Builder {
        /**
         * Only name is tracked by a bit, so build() succeeds without either optional attribute.
         */
        private static final long INIT_BIT_NAME = 0x1L;
        private long initBits = 0x1L;

        private String name;
        private StyledString hoursSummary;
        private StyledString displayMessage;

        private Builder() {
        }

        /**
         * Fill a builder with attribute values from the provided {@code GetStoreSummaryOutput} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final Builder from(GetStoreSummaryOutput instance) {
            Preconditions.checkNotNull(instance, "instance");
            // name is copied unconditionally, so a null name from the source throws
            // NullPointerException here.
            name(instance.getName());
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
            return this;
        }

        /**
         * Initializes the value for the {@link GetStoreSummaryOutput#getName() name} attribute.
         * @param name The value for name 
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("name")
        public final Builder name(String name) {
            // Rejects null before clearing the required bit, so after a failed call build() still
            // fails.
            this.name = Preconditions.checkNotNull(name, "name");
            initBits &= ~INIT_BIT_NAME;
            return this;
        }

        /**
         * Initializes the optional value {@link GetStoreSummaryOutput#getHoursSummary() hoursSummary} to hoursSummary.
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
         * Initializes the optional value {@link GetStoreSummaryOutput#getDisplayMessage() displayMessage} to displayMessage.
         * @param displayMessage The value for displayMessage
         * @return {@code this} builder for use in a chained invocation
         */
        @JsonProperty("displayMessage")
        public final Builder displayMessage(StyledString displayMessage) {
            this.displayMessage = displayMessage;
            return this;
        }

        /**
         * Builds a new {@link ImmutableGetStoreSummaryOutput ImmutableGetStoreSummaryOutput}.
         * @return An immutable instance of GetStoreSummaryOutput
         * @throws java.lang.IllegalStateException if any required attributes are missing
         */
        public ImmutableGetStoreSummaryOutput build() {
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableGetStoreSummaryOutput(name, hoursSummary, displayMessage);
        }

        private String formatRequiredAttributesMessage() {
            List<String> attributes = new ArrayList<>();
            // Names every attribute whose bit is still set, for example [name] when name was never
            // given.
            if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
            return "Cannot build GetStoreSummaryOutput, some of required attributes are not set " + attributes;
        }
    }

    /**
     * Utility JSON mapping for Immutable type.
     * Instances of {@code GetStoreSummaryOutput} can not be deserialized directly, only through this static nested {@code Json} class.
     * It can be used with Jackson {@code ObjectMapper}:
     * <pre>
     *   ObjectMapper mapper = new ObjectMapper();
     *   mapper.readValue(jsonString, ImmutableGetStoreSummaryOutput.Json.class);
     * </pre>
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    @JsonDeserialize
    @Deprecated
    static final class Json implements GetStoreSummaryOutput {
        String name;
        StyledString hoursSummary;
        StyledString displayMessage;

        @JsonProperty("name")
        public void setName(String name) {
            this.name = name;
        }

        @JsonProperty("hoursSummary")
        public void setHoursSummary(StyledString hoursSummary) {
            this.hoursSummary = hoursSummary;
        }

        @JsonProperty("displayMessage")
        public void setDisplayMessage(StyledString displayMessage) {
            this.displayMessage = displayMessage;
        }

        @Override
        public String getName() {
            // This holder only carries bound values into fromJson, so its getters throw.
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
    }

    /**
     * Construct a new immutable {@code GetStoreSummaryOutput} instance.
     * @param json A JSON-bindable data structure
     * @return An immutable value type
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    @Deprecated
    static ImmutableGetStoreSummaryOutput fromJson(Json json) {
        ImmutableGetStoreSummaryOutput.Builder builder = ImmutableGetStoreSummaryOutput.builder();
        // A missing or null name is skipped here. The required bit stays set, so build() throws
        // IllegalStateException naming name.
        if (json.name != null) {
            builder.name(json.name);
        }
        // A null optional value is skipped here, and the builder keeps its null default, so the
        // result is the same as setting null.
        if (json.hoursSummary != null) {
            builder.hoursSummary(json.hoursSummary);
        }
        if (json.displayMessage != null) {
            builder.displayMessage(json.displayMessage);
        }
        return builder.build();
    }
}
