package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Booleans;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link NotificationTopic}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableNotificationTopic.builder()}.
 */
@SuppressFBWarnings
public final class ImmutableNotificationTopic implements NotificationTopic {
  /**
   * Only localizedDescription may be null. The builder and the with methods reject null for id and
   * localizedName, so equals and hashCode call their methods directly.
   */
  private final String id;
  private final String localizedName;
  private final String localizedDescription;
  private final boolean isOptedIn;
  private final boolean isModifiable;

  /**
   * Does no checks of its own. Every caller is the builder or a with method, and those do the null
   * checks first.
   */
  private ImmutableNotificationTopic(
      String id,
      String localizedName,
      String localizedDescription,
      boolean isOptedIn,
      boolean isModifiable) {
    this.id = id;
    this.localizedName = localizedName;
    this.localizedDescription = localizedDescription;
    this.isOptedIn = isOptedIn;
    this.isModifiable = isModifiable;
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
   * @return The value of the {@code localizedName} attribute
   */
  @JsonProperty("localizedName")
  @Override
  public String getLocalizedName() {
    return localizedName;
  }

  /**
   * @return The value of the {@code localizedDescription} attribute
   */
  @JsonProperty("localizedDescription")
  @Override
  public String getLocalizedDescription() {
    return localizedDescription;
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
   * @return The value of the {@code isModifiable} attribute
   */
  @JsonProperty("modifiable")
  @Override
  public boolean isModifiable() {
    return isModifiable;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NotificationTopic#getId() id} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for id
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNotificationTopic withId(String value) {
    // The equality test runs first, so passing the current value returns this without allocating.
    // Null fails that test because equals(null) is false, and checkNotNull then throws
    // NullPointerException.
    if (this.id.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "id");
    return new ImmutableNotificationTopic(
        newValue,
        this.localizedName,
        this.localizedDescription,
        this.isOptedIn,
        this.isModifiable);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NotificationTopic#getLocalizedName() localizedName} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for localizedName
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNotificationTopic withLocalizedName(String value) {
    // Same order as withId: an unchanged value returns this, and null throws NullPointerException.
    if (this.localizedName.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "localizedName");
    return new ImmutableNotificationTopic(
        this.id,
        newValue,
        this.localizedDescription,
        this.isOptedIn,
        this.isModifiable);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NotificationTopic#getLocalizedDescription() localizedDescription} attribute (can be {@code null}).
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for localizedDescription (can be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNotificationTopic withLocalizedDescription(String value) {
    // Null is a legal description, so the comparison tolerates null and no null check follows.
    if (Objects.equal(this.localizedDescription, value)) return this;
    return new ImmutableNotificationTopic(this.id, this.localizedName, value, this.isOptedIn, this.isModifiable);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NotificationTopic#isOptedIn() isOptedIn} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for isOptedIn
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNotificationTopic withIsOptedIn(boolean value) {
    if (this.isOptedIn == value) return this;
    return new ImmutableNotificationTopic(this.id, this.localizedName, this.localizedDescription, value, this.isModifiable);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link NotificationTopic#isModifiable() isModifiable} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for isModifiable
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableNotificationTopic withIsModifiable(boolean value) {
    if (this.isModifiable == value) return this;
    return new ImmutableNotificationTopic(this.id, this.localizedName, this.localizedDescription, this.isOptedIn, value);
  }

  /**
   * Equality is by value over all five attributes and requires this exact class. Another
   * NotificationTopic implementation holding the same values is never equal to this one.
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableNotificationTopic
        && equalTo((ImmutableNotificationTopic) another);
  }

  private boolean equalTo(ImmutableNotificationTopic another) {
    // id and localizedName are compared directly because they are never null. Only
    // localizedDescription needs the null-tolerant check.
    return id.equals(another.id)
        && localizedName.equals(another.localizedName)
        && Objects.equal(localizedDescription, another.localizedDescription)
        && isOptedIn == another.isOptedIn
        && isModifiable == another.isModifiable;
  }

  /**
   * Each step computes h = 33 * h + fieldHash, since (h << 5) is h * 32. It starts from 5381, and
   * int overflow wraps silently. Fields are folded in the same order equalTo compares them;
   * reordering changes every hash value but not equality.
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + id.hashCode();
    h += (h << 5) + localizedName.hashCode();
    // A null description contributes 0.
    h += (h << 5) + Objects.hashCode(localizedDescription);
    h += (h << 5) + Booleans.hashCode(isOptedIn);
    h += (h << 5) + Booleans.hashCode(isModifiable);
    return h;
  }

  @Override
  public String toString() {
    // omitNullValues drops localizedDescription from the text when it is null. The label is the
    // interface name, not this class name.
    return MoreObjects.toStringHelper("NotificationTopic")
        .omitNullValues()
        .add("id", id)
        .add("localizedName", localizedName)
        .add("localizedDescription", localizedDescription)
        .add("isOptedIn", isOptedIn)
        .add("isModifiable", isModifiable)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link NotificationTopic} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable NotificationTopic instance
   */
  public static ImmutableNotificationTopic copyOf(NotificationTopic instance) {
    // An existing immutable instance is shared rather than copied. A null argument falls through
    // to from, which throws NullPointerException.
    if (instance instanceof ImmutableNotificationTopic) {
      return (ImmutableNotificationTopic) instance;
    }
    return ImmutableNotificationTopic.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableNotificationTopic ImmutableNotificationTopic}.
   * <pre>
   * ImmutableNotificationTopic.builder()
   *    .id(String) // required {@link NotificationTopic#getId() id}
   *    .localizedName(String) // required {@link NotificationTopic#getLocalizedName() localizedName}
   *    .localizedDescription(String) // optional {@link NotificationTopic#getLocalizedDescription() localizedDescription}
   *    .isOptedIn(boolean) // required {@link NotificationTopic#isOptedIn() isOptedIn}
   *    .isModifiable(boolean) // required {@link NotificationTopic#isModifiable() isModifiable}
   *    .build();
   * </pre>
   * @return A new ImmutableNotificationTopic builder
   */
  public static ImmutableNotificationTopic.Builder builder() {
    return new ImmutableNotificationTopic.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableNotificationTopic ImmutableNotificationTopic}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * There is one bit per required attribute; localizedDescription is optional and has none.
     * initBits starts with all four set (0x1 | 0x2 | 0x4 | 0x8 = 0xf), and each setter clears its
     * own bit. Setting an attribute twice keeps the last value and leaves the bit cleared. A new
     * required attribute needs a new bit here and in the starting mask.
     */
    private static final long INIT_BIT_ID = 0x1L;
    private static final long INIT_BIT_LOCALIZED_NAME = 0x2L;
    private static final long INIT_BIT_IS_OPTED_IN = 0x4L;
    private static final long INIT_BIT_IS_MODIFIABLE = 0x8L;
    private long initBits = 0xfL;

    private String id;
    private String localizedName;
    private String localizedDescription;
    private boolean isOptedIn;
    private boolean isModifiable;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code NotificationTopic} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(NotificationTopic instance) {
      // Every attribute goes through its setter, so a null id or localizedName from the source
      // throws NullPointerException.
      Preconditions.checkNotNull(instance, "instance");
      this.id(instance.getId());
      this.localizedName(instance.getLocalizedName());
      String localizedDescriptionValue = instance.getLocalizedDescription();
      // A null description is skipped, so it does not clear a description already set on this
      // builder.
      if (localizedDescriptionValue != null) {
        this.localizedDescription(localizedDescriptionValue);
      }
      this.isOptedIn(instance.isOptedIn());
      this.isModifiable(instance.isModifiable());
      return this;
    }

    /**
     * Initializes the value for the {@link NotificationTopic#getId() id} attribute.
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
     * Initializes the value for the {@link NotificationTopic#getLocalizedName() localizedName} attribute.
     * @param localizedName The value for localizedName 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("localizedName")
    public final Builder localizedName(String localizedName) {
      this.localizedName = Preconditions.checkNotNull(localizedName, "localizedName");
      initBits &= ~INIT_BIT_LOCALIZED_NAME;
      return this;
    }

    /**
     * Initializes the value for the {@link NotificationTopic#getLocalizedDescription() localizedDescription} attribute.
     * @param localizedDescription The value for localizedDescription (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("localizedDescription")
    public final Builder localizedDescription(String localizedDescription) {
      this.localizedDescription = localizedDescription;
      return this;
    }

    /**
     * Initializes the value for the {@link NotificationTopic#isOptedIn() isOptedIn} attribute.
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
     * Initializes the value for the {@link NotificationTopic#isModifiable() isModifiable} attribute.
     * @param isModifiable The value for isModifiable 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("modifiable")
    public final Builder isModifiable(boolean isModifiable) {
      this.isModifiable = isModifiable;
      initBits &= ~INIT_BIT_IS_MODIFIABLE;
      return this;
    }

    /**
     * Builds a new {@link ImmutableNotificationTopic ImmutableNotificationTopic}.
     * @return An immutable instance of NotificationTopic
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableNotificationTopic build() {
      // Any bit still set names a required attribute that was never given. For example, initBits
      // 0x5 yields the message list [id, isOptedIn].
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableNotificationTopic(id, localizedName, localizedDescription, isOptedIn, isModifiable);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_ID) != 0) attributes.add("id");
      if ((initBits & INIT_BIT_LOCALIZED_NAME) != 0) attributes.add("localizedName");
      if ((initBits & INIT_BIT_IS_OPTED_IN) != 0) attributes.add("isOptedIn");
      if ((initBits & INIT_BIT_IS_MODIFIABLE) != 0) attributes.add("isModifiable");
      return "Cannot build NotificationTopic, some of required attributes are not set " + attributes;
    }
  }

  /**
   * Jackson fills this holder only through the annotated setters, because field detection is off.
   * fromJson then turns it into an immutable instance. Its getters are not meant to be called and
   * throw.
   */
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements NotificationTopic {
    String id;
    String localizedName;
    String localizedDescription;
    boolean isOptedIn;
    /**
     * Records whether optedIn appeared in the input, since a primitive false cannot tell an absent
     * property from an explicit false.
     */
    boolean isOptedInIsSet;
    boolean isModifiable;
    boolean isModifiableIsSet;
    @JsonProperty("id")
    public void setId(String id) {
      this.id = id;
    }
    @JsonProperty("localizedName")
    public void setLocalizedName(String localizedName) {
      this.localizedName = localizedName;
    }
    @JsonProperty("localizedDescription")
    public void setLocalizedDescription(String localizedDescription) {
      this.localizedDescription = localizedDescription;
    }
    @JsonProperty("optedIn")
    public void setIsOptedIn(boolean isOptedIn) {
      this.isOptedIn = isOptedIn;
      this.isOptedInIsSet = true;
    }
    @JsonProperty("modifiable")
    public void setIsModifiable(boolean isModifiable) {
      this.isModifiable = isModifiable;
      this.isModifiableIsSet = true;
    }
    @Override
    public String getId() { throw new UnsupportedOperationException(); }
    @Override
    public String getLocalizedName() { throw new UnsupportedOperationException(); }
    @Override
    public String getLocalizedDescription() { throw new UnsupportedOperationException(); }
    @Override
    public boolean isOptedIn() { throw new UnsupportedOperationException(); }
    @Override
    public boolean isModifiable() { throw new UnsupportedOperationException(); }
  }

  /**
   * With a delegating creator, Jackson first binds the whole JSON object into Json, then this
   * method builds the result.
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableNotificationTopic fromJson(Json json) {
    ImmutableNotificationTopic.Builder builder = ImmutableNotificationTopic.builder();
    // Null or absent values are not passed to the builder. A missing required property therefore
    // ends in build's IllegalStateException naming it, rather than a NullPointerException from the
    // setter.
    if (json.id != null) {
      builder.id(json.id);
    }
    if (json.localizedName != null) {
      builder.localizedName(json.localizedName);
    }
    if (json.localizedDescription != null) {
      builder.localizedDescription(json.localizedDescription);
    }
    // A missing optedIn or modifiable property leaves its bit set and fails build; it never
    // defaults to false.
    if (json.isOptedInIsSet) {
      builder.isOptedIn(json.isOptedIn);
    }
    if (json.isModifiableIsSet) {
      builder.isModifiable(json.isModifiable);
    }
    return builder.build();
  }
}
