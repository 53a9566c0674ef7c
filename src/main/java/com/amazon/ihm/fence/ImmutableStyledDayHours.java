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
 * Immutable implementation of {@link StyledDayHours}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableStyledDayHours.builder()}.
 * Use the static factory method to create immutable instances:
 * {@code ImmutableStyledDayHours.copyOf()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
public final class ImmutableStyledDayHours implements StyledDayHours {
  /**
   * Both fields are non-null in every instance, so equalTo and hashCode dereference them directly.
   */
  private final String dayOfWeek;
  private final StyledString hours;

  private ImmutableStyledDayHours(String dayOfWeek, StyledString hours) {
    this.dayOfWeek = dayOfWeek;
    this.hours = hours;
  }

  /**
   * @return The value of the {@code dayOfWeek} attribute
   */
  @JsonProperty("dayOfWeek")
  @Override
  public String getDayOfWeek() {
    return dayOfWeek;
  }

  /**
   * @return The value of the {@code hours} attribute
   */
  @JsonProperty("styledHours")
  @Override
  public StyledString getHours() {
    // The JSON name is styledHours, not hours. The Json setter and the builder use the same name,
    // so renaming only one of them breaks reading back what was written.
    return hours;
  }

  /**
   * Copy current immutable object changing {@link StyledDayHours#getDayOfWeek() dayOfWeek} value to a new one
   * and returns resulting immutable instance.
   * An equals check is used to prevent copying of the same value.
   * @param value A new value for dayOfWeek (can not be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStyledDayHours withDayOfWeek(String value) {
    // equals(null) is false, so a null value still reaches checkNotNull and throws
    // NullPointerException.
    if (this.dayOfWeek.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "dayOfWeek");
    return new ImmutableStyledDayHours(newValue, this.hours);
  }

  /**
   * Copy current immutable object changing {@link StyledDayHours#getHours() hours} value to a new one
   * and returns resulting immutable instance.
   * A shallow reference equality check is used to prevent copying of the same value.
   * @param value A new value for hours (can not be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStyledDayHours withHours(StyledString value) {
    // Only the same StyledString reference returns this; an equal but distinct value still
    // produces a new instance. A null value differs from the non-null field, so it reaches
    // checkNotNull.
    if (this.hours == value) return this;
    StyledString newValue = Preconditions.checkNotNull(value, "hours");
    return new ImmutableStyledDayHours(this.dayOfWeek, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableStyledDayHours} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableStyledDayHours
        && equalTo((ImmutableStyledDayHours) another);
  }

  private boolean equalTo(ImmutableStyledDayHours another) {
    // This relies on StyledString.equals for hours and uses the same attributes as hashCode.
    return dayOfWeek.equals(another.dayOfWeek)
        && hours.equals(another.hours);
  }

  /**
   * Computes a hash code from attributes: {@code dayOfWeek}, {@code hours}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    // Each step computes h = 33 * h + field hash, starting from 5381. After dayOfWeek, h is 177573
    // + dayOfWeek.hashCode(), and int overflow wraps.
    h += (h << 5) + dayOfWeek.hashCode();
    h += (h << 5) + hours.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code StyledDayHours} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("StyledDayHours")
        .omitNullValues()
        .add("dayOfWeek", dayOfWeek)
        .add("hours", hours)
        .toString();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements StyledDayHours {
    /**
     * Neither field has a default. A missing dayOfWeek or styledHours property leaves it null, and
     * build then rejects it.
     */
    String dayOfWeek;
    StyledString hours;
    @JsonProperty("dayOfWeek")
    public void setDayOfWeek(String dayOfWeek) {
      this.dayOfWeek = dayOfWeek;
    }
    @JsonProperty("styledHours")
    public void setHours(StyledString hours) {
      this.hours = hours;
    }
    /**
     * Jackson only writes this holder, and its accessors throw. It must not be passed to copyOf or
     * Builder.from.
     */
    @Override
    public String getDayOfWeek() { throw new UnsupportedOperationException(); }
    @Override
    public StyledString getHours() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableStyledDayHours fromJson(Json json) {
    // Jackson binds the whole object into Json first and then calls this method. Null fields are
    // skipped, leaving their init bits set so that build throws IllegalStateException.
    ImmutableStyledDayHours.Builder builder = ImmutableStyledDayHours.builder();
    if (json.dayOfWeek != null) {
      builder.dayOfWeek(json.dayOfWeek);
    }
    if (json.hours != null) {
      builder.hours(json.hours);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link StyledDayHours} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable StyledDayHours instance
   */
  public static ImmutableStyledDayHours copyOf(StyledDayHours instance) {
    if (instance instanceof ImmutableStyledDayHours) {
      return (ImmutableStyledDayHours) instance;
    }
    return ImmutableStyledDayHours.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableStyledDayHours ImmutableStyledDayHours}.
   * @return A new ImmutableStyledDayHours builder
   */
  public static ImmutableStyledDayHours.Builder builder() {
    return new ImmutableStyledDayHours.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableStyledDayHours ImmutableStyledDayHours}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * Both attributes are required, so initBits starts at 0x3 and each setter clears its own bit.
     */
    private static final long INIT_BIT_DAY_OF_WEEK = 0x1L;
    private static final long INIT_BIT_HOURS = 0x2L;
    private long initBits = 0x3L;

    private String dayOfWeek;
    private StyledString hours;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code StyledDayHours} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(StyledDayHours instance) {
      // Both setters overwrite, so calling from twice keeps the values of the last instance.
      Preconditions.checkNotNull(instance, "instance");
      dayOfWeek(instance.getDayOfWeek());
      hours(instance.getHours());
      return this;
    }

    /**
     * Initializes the value for the {@link StyledDayHours#getDayOfWeek() dayOfWeek} attribute.
     * @param dayOfWeek The value for dayOfWeek 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("dayOfWeek")
    public final Builder dayOfWeek(String dayOfWeek) {
      this.dayOfWeek = Preconditions.checkNotNull(dayOfWeek, "dayOfWeek");
      initBits &= ~INIT_BIT_DAY_OF_WEEK;
      return this;
    }

    /**
     * Initializes the value for the {@link StyledDayHours#getHours() hours} attribute.
     * @param hours The value for hours 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("styledHours")
    public final Builder hours(StyledString hours) {
      this.hours = Preconditions.checkNotNull(hours, "hours");
      initBits &= ~INIT_BIT_HOURS;
      return this;
    }

    /**
     * Builds a new {@link ImmutableStyledDayHours ImmutableStyledDayHours}.
     * @return An immutable instance of StyledDayHours
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableStyledDayHours build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableStyledDayHours(dayOfWeek, hours);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      // The message names the attribute hours, not the JSON name styledHours. With neither set, it
      // ends with [dayOfWeek, hours].
      if ((initBits & INIT_BIT_DAY_OF_WEEK) != 0) attributes.add("dayOfWeek");
      if ((initBits & INIT_BIT_HOURS) != 0) attributes.add("hours");
      return "Cannot build StyledDayHours, some of required attributes are not set " + attributes;
    }
  }
}
