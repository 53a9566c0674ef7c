package com.amazon.ihm.richard;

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
 * Immutable implementation of {@link Events.EntryBlockedEvent}.
 * <p>Use the builder to create immutable instances:
 * {@code ImmutableEntryBlockedEvent.builder()}.
 * Use the static factory method to create immutable instances:
 * {@code ImmutableEntryBlockedEvent.copyOf()}.
 */
@SuppressFBWarnings
public final class ImmutableEntryBlockedEvent implements Events.EntryBlockedEvent {
  /**
   * All five fields are non-null in every instance: the constructor is only reached from build(),
   * which needs every setter called, and from the with* methods, which reject null. equals,
   * hashCode and the with* methods rely on this and dereference the fields directly.
   */
  private final String type;
  private final String recognitionToken;
  private final String storeId;
  private final String blockedReason;
  private final Long timestamp;

  /**
   * Private, so instances come only from the Builder or a with* copy, both of which enforce
   * non-null values.
   */
  private ImmutableEntryBlockedEvent(
      String type,
      String recognitionToken,
      String storeId,
      String blockedReason,
      Long timestamp) {
    this.type = type;
    this.recognitionToken = recognitionToken;
    this.storeId = storeId;
    this.blockedReason = blockedReason;
    this.timestamp = timestamp;
  }

  /**
   * @return The value of the {@code type} attribute
   */
  @JsonProperty("type")
  @Override
  public String getType() {
    return type;
  }

  /**
   * @return The value of the {@code recognitionToken} attribute
   */
  @JsonProperty("recognitionToken")
  @Override
  public String getRecognitionToken() {
    return recognitionToken;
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
   * @return The value of the {@code blockedReason} attribute
   */
  @JsonProperty("blockedReason")
  @Override
  public String getBlockedReason() {
    return blockedReason;
  }

  /**
   * @return The value of the {@code timestamp} attribute
   */
  @JsonProperty("timestamp")
  @Override
  public Long getTimestamp() {
    return timestamp;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Events.EntryBlockedEvent#getType() type} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for type
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableEntryBlockedEvent withType(String value) {
    // The equals check runs before the null check. withType(null) compares unequal and then fails
    // in checkNotNull with a NullPointerException naming "type". An equal value returns this and
    // allocates nothing.
    if (this.type.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "type");
    return new ImmutableEntryBlockedEvent(
        newValue,
        this.recognitionToken,
        this.storeId,
        this.blockedReason,
        this.timestamp);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Events.EntryBlockedEvent#getRecognitionToken() recognitionToken} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for recognitionToken
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableEntryBlockedEvent withRecognitionToken(String value) {
    if (this.recognitionToken.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "recognitionToken");
    return new ImmutableEntryBlockedEvent(
        this.type,
        newValue,
        this.storeId,
        this.blockedReason,
        this.timestamp);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Events.EntryBlockedEvent#getStoreId() storeId} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for storeId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableEntryBlockedEvent withStoreId(String value) {
    if (this.storeId.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "storeId");
    return new ImmutableEntryBlockedEvent(
        this.type,
        this.recognitionToken,
        newValue,
        this.blockedReason,
        this.timestamp);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Events.EntryBlockedEvent#getBlockedReason() blockedReason} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for blockedReason
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableEntryBlockedEvent withBlockedReason(String value) {
    if (this.blockedReason.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "blockedReason");
    return new ImmutableEntryBlockedEvent(
        this.type,
        this.recognitionToken,
        this.storeId,
        newValue,
        this.timestamp);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Events.EntryBlockedEvent#getTimestamp() timestamp} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for timestamp
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableEntryBlockedEvent withTimestamp(Long value) {
    // timestamp is a boxed Long, so this compares values, not references. Any Long with the same
    // value returns this.
    if (this.timestamp.equals(value)) return this;
    Long newValue = Preconditions.checkNotNull(value, "timestamp");
    return new ImmutableEntryBlockedEvent(
        this.type,
        this.recognitionToken,
        this.storeId,
        this.blockedReason,
        newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableEntryBlockedEvent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    // Identity shortcut. Otherwise only another ImmutableEntryBlockedEvent can be equal, never a
    // different implementation of the interface.
    if (this == another) return true;
    return another instanceof ImmutableEntryBlockedEvent
        && equalTo((ImmutableEntryBlockedEvent) another);
  }

  /**
   * Compares the same five attributes that hashCode mixes, so equal instances always have equal
   * hashes. Add or remove an attribute in both places together.
   */
  private boolean equalTo(ImmutableEntryBlockedEvent another) {
    return type.equals(another.type)
        && recognitionToken.equals(another.recognitionToken)
        && storeId.equals(another.storeId)
        && blockedReason.equals(another.blockedReason)
        && timestamp.equals(another.timestamp);
  }

  /**
   * Computes a hash code from attributes: {@code type}, {@code recognitionToken}, {@code storeId}, {@code blockedReason}, {@code timestamp}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step is h = 33 * h + fieldHash, starting from 5381, and int overflow wraps silently.
    // Example: a field hash of 0 at the first step gives 5381 * 33 = 177573. Field order changes
    // the result.
    int h = 5381;
    h += (h << 5) + type.hashCode();
    h += (h << 5) + recognitionToken.hashCode();
    h += (h << 5) + storeId.hashCode();
    h += (h << 5) + blockedReason.hashCode();
    h += (h << 5) + timestamp.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code EntryBlockedEvent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // No field is ever null here, so omitNullValues never drops an attribute and all five always
    // print.
    return MoreObjects.toStringHelper("EntryBlockedEvent")
        .omitNullValues()
        .add("type", type)
        .add("recognitionToken", recognitionToken)
        .add("storeId", storeId)
        .add("blockedReason", blockedReason)
        .add("timestamp", timestamp)
        .toString();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  @Deprecated
  static final class Json implements Events.EntryBlockedEvent {
    /**
     * Mutable holder that Jackson fills through the setters below. A property absent from the JSON
     * leaves its field null.
     */
    String type;
    String recognitionToken;
    String storeId;
    String blockedReason;
    Long timestamp;
    @JsonProperty("type")
    public void setType(String type) {
      this.type = type;
    }
    @JsonProperty("recognitionToken")
    public void setRecognitionToken(String recognitionToken) {
      this.recognitionToken = recognitionToken;
    }
    @JsonProperty("storeId")
    public void setStoreId(String storeId) {
      this.storeId = storeId;
    }
    @JsonProperty("blockedReason")
    public void setBlockedReason(String blockedReason) {
      this.blockedReason = blockedReason;
    }
    @JsonProperty("timestamp")
    public void setTimestamp(Long timestamp) {
      this.timestamp = timestamp;
    }
    /**
     * The getters are never called, because fromJson reads the fields directly.
     */
    @Override
    public String getType() { throw new UnsupportedOperationException(); }
    @Override
    public String getRecognitionToken() { throw new UnsupportedOperationException(); }
    @Override
    public String getStoreId() { throw new UnsupportedOperationException(); }
    @Override
    public String getBlockedReason() { throw new UnsupportedOperationException(); }
    @Override
    public Long getTimestamp() { throw new UnsupportedOperationException(); }
  }

  /**
   * In DELEGATING mode Jackson first binds the whole JSON object to Json and then passes it here.
   * The null checks skip absent properties. A missing one then makes build() throw one
   * IllegalStateException listing every missing name, instead of a NullPointerException from the
   * first setter.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableEntryBlockedEvent fromJson(Json json) {
    Builder builder = ImmutableEntryBlockedEvent.builder();
    if (json.type != null) {
      builder.type(json.type);
    }
    if (json.recognitionToken != null) {
      builder.recognitionToken(json.recognitionToken);
    }
    if (json.storeId != null) {
      builder.storeId(json.storeId);
    }
    if (json.blockedReason != null) {
      builder.blockedReason(json.blockedReason);
    }
    if (json.timestamp != null) {
      builder.timestamp(json.timestamp);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link Events.EntryBlockedEvent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable EntryBlockedEvent instance
   */
  public static ImmutableEntryBlockedEvent copyOf(Events.EntryBlockedEvent instance) {
    // An instance of this class cannot change, so it is returned without copying. Any other
    // implementation is copied through its getters.
    if (instance instanceof ImmutableEntryBlockedEvent) {
      return (ImmutableEntryBlockedEvent) instance;
    }
    return ImmutableEntryBlockedEvent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableEntryBlockedEvent ImmutableEntryBlockedEvent}.
   * <pre>
   * ImmutableEntryBlockedEvent.builder()
   *    .type(String) // required {@link Events.EntryBlockedEvent#getType() type}
   *    .recognitionToken(String) // required {@link Events.EntryBlockedEvent#getRecognitionToken() recognitionToken}
   *    .storeId(String) // required {@link Events.EntryBlockedEvent#getStoreId() storeId}
   *    .blockedReason(String) // required {@link Events.EntryBlockedEvent#getBlockedReason() blockedReason}
   *    .timestamp(Long) // required {@link Events.EntryBlockedEvent#getTimestamp() timestamp}
   *    .build();
   * </pre>
   * @return A new ImmutableEntryBlockedEvent builder
   */
  public static ImmutableEntryBlockedEvent.Builder builder() {
    return new ImmutableEntryBlockedEvent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableEntryBlockedEvent ImmutableEntryBlockedEvent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * There is one bit per required attribute. initBits starts at 0x1f (0x1 | 0x2 | 0x4 | 0x8 |
     * 0x10 = 31), so all five are unset. A new attribute needs the next bit, 0x20, and a wider
     * initial mask.
     */
    private static final long INIT_BIT_TYPE = 0x1L;
    private static final long INIT_BIT_RECOGNITION_TOKEN = 0x2L;
    private static final long INIT_BIT_STORE_ID = 0x4L;
    private static final long INIT_BIT_BLOCKED_REASON = 0x8L;
    private static final long INIT_BIT_TIMESTAMP = 0x10L;
    private long initBits = 0x1f;

    private String type;
    private String recognitionToken;
    private String storeId;
    private String blockedReason;
    private Long timestamp;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code Events.EntryBlockedEvent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(Events.EntryBlockedEvent instance) {
      // All five values are copied with no null skipping, so a null from any getter throws
      // NullPointerException from the matching setter.
      Preconditions.checkNotNull(instance, "instance");
      type(instance.getType());
      recognitionToken(instance.getRecognitionToken());
      storeId(instance.getStoreId());
      blockedReason(instance.getBlockedReason());
      timestamp(instance.getTimestamp());
      return this;
    }

    /**
     * Initializes the value for the {@link Events.EntryBlockedEvent#getType() type} attribute.
     * @param type The value for type 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("type")
    public final Builder type(String type) {
      // Calling a setter again keeps the last value. Clearing the bit a second time has no effect.
      this.type = Preconditions.checkNotNull(type, "type");
      initBits &= ~INIT_BIT_TYPE;
      return this;
    }

    /**
     * Initializes the value for the {@link Events.EntryBlockedEvent#getRecognitionToken() recognitionToken} attribute.
     * @param recognitionToken The value for recognitionToken 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("recognitionToken")
    public final Builder recognitionToken(String recognitionToken) {
      this.recognitionToken = Preconditions.checkNotNull(recognitionToken, "recognitionToken");
      initBits &= ~INIT_BIT_RECOGNITION_TOKEN;
      return this;
    }

    /**
     * Initializes the value for the {@link Events.EntryBlockedEvent#getStoreId() storeId} attribute.
     * @param storeId The value for storeId 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("storeId")
    public final Builder storeId(String storeId) {
      this.storeId = Preconditions.checkNotNull(storeId, "storeId");
      initBits &= ~INIT_BIT_STORE_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link Events.EntryBlockedEvent#getBlockedReason() blockedReason} attribute.
     * @param blockedReason The value for blockedReason 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("blockedReason")
    public final Builder blockedReason(String blockedReason) {
      this.blockedReason = Preconditions.checkNotNull(blockedReason, "blockedReason");
      initBits &= ~INIT_BIT_BLOCKED_REASON;
      return this;
    }

    /**
     * Initializes the value for the {@link Events.EntryBlockedEvent#getTimestamp() timestamp} attribute.
     * @param timestamp The value for timestamp 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("timestamp")
    public final Builder timestamp(Long timestamp) {
      this.timestamp = Preconditions.checkNotNull(timestamp, "timestamp");
      initBits &= ~INIT_BIT_TIMESTAMP;
      return this;
    }

    /**
     * Builds a new {@link ImmutableEntryBlockedEvent ImmutableEntryBlockedEvent}.
     * @return An immutable instance of EntryBlockedEvent
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableEntryBlockedEvent build() {
      // A nonzero value means at least one setter was never called.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableEntryBlockedEvent(
          type,
          recognitionToken,
          storeId,
          blockedReason,
          timestamp);
    }

    private String formatRequiredAttributesMessage() {
      // Missing names are listed in declaration order. Example: initBits 0x12 gives
      // [recognitionToken, timestamp].
      List<String> attributes = new ArrayList<String>();
      if ((initBits & INIT_BIT_TYPE) != 0) attributes.add("type");
      if ((initBits & INIT_BIT_RECOGNITION_TOKEN) != 0) attributes.add("recognitionToken");
      if ((initBits & INIT_BIT_STORE_ID) != 0) attributes.add("storeId");
      if ((initBits & INIT_BIT_BLOCKED_REASON) != 0) attributes.add("blockedReason");
      if ((initBits & INIT_BIT_TIMESTAMP) != 0) attributes.add("timestamp");
      return "Cannot build EntryBlockedEvent, some of required attributes are not set " + attributes;
    }
  }
}
