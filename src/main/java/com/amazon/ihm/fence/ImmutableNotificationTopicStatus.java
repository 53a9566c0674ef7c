package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Booleans;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link NotificationTopicStatus}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableNotificationTopicStatus.builder()}.
 */
@SuppressFBWarnings
public final class ImmutableNotificationTopicStatus implements NotificationTopicStatus {
  /**
   * Both attributes are required. id is never null because the builder and withId reject null.
   */
  private final String id;
  private final boolean isOptedIn;

  private ImmutableNotificationTopicStatus(
      String id,
      boolean isOptedIn) {
    this.id = id;
    this.isOptedIn = isOptedIn;
  }

  /**
   * @return The value of the {@code id} attribute
   */
  @JsonProperty("id")
  @Override
  public String getId() {
    return id;
  }

  /**
   * @return The value of the {@code isOptedIn} attribute
   */
  @JsonProperty("optedIn")
  @Override
  public boolean isOptedIn() {
    return isOptedIn;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NotificationTopicStatus#getId() id} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for id
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNotificationTopicStatus withId(String value) {
    // An unchanged value returns this without allocating. Null fails equals and then throws
    // NullPointerException from checkNotNull.
    if (this.id.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "id");
    return new ImmutableNotificationTopicStatus(newValue, this.isOptedIn);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NotificationTopicStatus#isOptedIn() isOptedIn} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for isOptedIn
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNotificationTopicStatus withIsOptedIn(boolean value) {
    if (this.isOptedIn == value) return this;
    return new ImmutableNotificationTopicStatus(this.id, value);
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableNotificationTopicStatus
        && equalTo((ImmutableNotificationTopicStatus) another);
  }

  private boolean equalTo(ImmutableNotificationTopicStatus another) {
    return id.equals(another.id)
        && isOptedIn == another.isOptedIn;
  }

  /**
   * Each step computes h = 33 * h + fieldHash, starting from 5381, with silent int overflow. For
   * id "a" (hash 97) and isOptedIn true (Booleans.hashCode gives 1231): 5381 * 33 + 97 = 177670,
   * then 177670 * 33 + 1231 = 5864341.
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + id.hashCode();
    h += (h << 5) + Booleans.hashCode(isOptedIn);
    return h;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper("NotificationTopicStatus")
        .omitNullValues()
        .add("id", id)
        .add("isOptedIn", isOptedIn)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link NotificationTopicStatus} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable NotificationTopicStatus instance
   */
  public static ImmutableNotificationTopicStatus copyOf(NotificationTopicStatus instance) {
    // An already immutable instance is returned as is. Null reaches from and throws
    // NullPointerException.
    if (instance instanceof ImmutableNotificationTopicStatus) {
      return (ImmutableNotificationTopicStatus) instance;
    }
    return ImmutableNotificationTopicStatus.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableNotificationTopicStatus ImmutableNotificationTopicStatus}.
   * <pre>
   * ImmutableNotificationTopicStatus.builder()
   *    .id(String) // required {@link NotificationTopicStatus#getId() id}
   *    .isOptedIn(boolean) // required {@link NotificationTopicStatus#isOptedIn() isOptedIn}
   *    .build();
   * </pre>
   * @return A new ImmutableNotificationTopicStatus builder
   */
  public static ImmutableNotificationTopicStatus.Builder builder() {
    return new ImmutableNotificationTopicStatus.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableNotificationTopicStatus ImmutableNotificationTopicStatus}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * initBits starts as 0x3 with both bits set. Each setter clears its own bit, and build throws
     * while either remains.
     */
    private static final long INIT_BIT_ID = 0x1L;
    private static final long INIT_BIT_IS_OPTED_IN = 0x2L;
    private long initBits = 0x3L;

    private String id;
    private boolean isOptedIn;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code NotificationTopicStatus} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(NotificationTopicStatus instance) {
      Preconditions.checkNotNull(instance, "instance");
      this.id(instance.getId());
      this.isOptedIn(instance.isOptedIn());
      return this;
    }

    /**
     * Initializes the value for the {@link NotificationTopicStatus#getId() id} attribute.
     * @param id The value for id 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("id")
    public final Builder id(String id) {
      this.id = Preconditions.checkNotNull(id, "id");
      initBits &= ~INIT_BIT_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link NotificationTopicStatus#isOptedIn() isOptedIn} attribute.
     * @param isOptedIn The value for isOptedIn 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("optedIn")
    public final Builder isOptedIn(boolean isOptedIn) {
      this.isOptedIn = isOptedIn;
      initBits &= ~INIT_BIT_IS_OPTED_IN;
      return this;
    }

    /**
     * Builds a new {@link ImmutableNotificationTopicStatus ImmutableNotificationTopicStatus}.
     * @return An immutable instance of NotificationTopicStatus
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableNotificationTopicStatus build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableNotificationTopicStatus(id, isOptedIn);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_ID) != 0) attributes.add("id");
      if ((initBits & INIT_BIT_IS_OPTED_IN) != 0) attributes.add("isOptedIn");
      return "Cannot build NotificationTopicStatus, some of required attributes are not set " + attributes;
    }
  }

  /**
   * Jackson binds input into this holder only through the annotated setters. Its getters throw and
   * are not used; fromJson converts it.
   */
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements NotificationTopicStatus {
    String id;
    boolean isOptedIn;
    /**
     * Tells an absent optedIn apart from an explicit false.
     */
    boolean isOptedInIsSet;
    @JsonProperty("id")
    public void setId(String id) {
      this.id = id;
    }
    @JsonProperty("optedIn")
    public void setIsOptedIn(boolean isOptedIn) {
      this.isOptedIn = isOptedIn;
      this.isOptedInIsSet = true;
    }
    @Override
    public String getId() { throw new UnsupportedOperationException(); }
    @Override
    public boolean isOptedIn() { throw new UnsupportedOperationException(); }
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableNotificationTopicStatus fromJson(Json json) {
    ImmutableNotificationTopicStatus.Builder builder = ImmutableNotificationTopicStatus.builder();
    // A null or absent id is not forwarded, so build reports it as a missing attribute with
    // IllegalStateException instead of a NullPointerException.
    if (json.id != null) {
      builder.id(json.id);
    }
    if (json.isOptedInIsSet) {
      builder.isOptedIn(json.isOptedIn);
    }
    return builder.build();
  }
}
