package com.amazon.ihm.richard;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Immutable implementation of {@link Events.PreferredStoreChangedEvent}.
 * <p>Use the builder to create immutable instances:
 * {@code ImmutablePreferredStoreChangedEvent.builder()}.
 * Use the static factory method to create immutable instances:
 * {@code ImmutablePreferredStoreChangedEvent.copyOf()}.
 */
@SuppressFBWarnings
public final class ImmutablePreferredStoreChangedEvent implements Events.PreferredStoreChangedEvent {
  /**
   * May be null. Unlike EntryBlockedEvent, nothing rejects null here, so equals, hashCode and
   * withStoreId use Guava's null-safe Objects helpers.
   */
  private final String storeId;

  private ImmutablePreferredStoreChangedEvent(String storeId) {
    this.storeId = storeId;
  }

  /**
   * @return The value of the {@code storeId} attribute
   */
  @Override
  public String getStoreId() {
    return storeId;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Events.PreferredStoreChangedEvent#getStoreId() storeId} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for storeId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePreferredStoreChangedEvent withStoreId(String value) {
    // Objects.equal treats two nulls as equal, so withStoreId(null) on an instance with a null
    // storeId returns this.
    if (Objects.equal(this.storeId, value)) return this;
    return new ImmutablePreferredStoreChangedEvent(value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutablePreferredStoreChangedEvent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutablePreferredStoreChangedEvent
        && equalTo((ImmutablePreferredStoreChangedEvent) another);
  }

  private boolean equalTo(ImmutablePreferredStoreChangedEvent another) {
    return Objects.equal(storeId, another.storeId);
  }

  /**
   * Computes a hash code from attributes: {@code storeId}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    // Guava's Objects.hashCode takes varargs, so this adds 31 + storeId.hashCode(), or 31 when
    // storeId is null. A null storeId therefore hashes to 5381 * 33 + 31 = 177604.
    h += (h << 5) + Objects.hashCode(storeId);
    return h;
  }

  /**
   * Prints the immutable value {@code PreferredStoreChangedEvent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // A null storeId is omitted, which prints as "PreferredStoreChangedEvent{}".
    return MoreObjects.toStringHelper("PreferredStoreChangedEvent")
        .omitNullValues()
        .add("storeId", storeId)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link Events.PreferredStoreChangedEvent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable PreferredStoreChangedEvent instance
   */
  public static ImmutablePreferredStoreChangedEvent copyOf(Events.PreferredStoreChangedEvent instance) {
    if (instance instanceof ImmutablePreferredStoreChangedEvent) {
      return (ImmutablePreferredStoreChangedEvent) instance;
    }
    return ImmutablePreferredStoreChangedEvent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutablePreferredStoreChangedEvent ImmutablePreferredStoreChangedEvent}.
   * <pre>
   * ImmutablePreferredStoreChangedEvent.builder()
   *    .storeId(String | null) // nullable {@link Events.PreferredStoreChangedEvent#getStoreId() storeId}
   *    .build();
   * </pre>
   * @return A new ImmutablePreferredStoreChangedEvent builder
   */
  public static ImmutablePreferredStoreChangedEvent.Builder builder() {
    return new ImmutablePreferredStoreChangedEvent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutablePreferredStoreChangedEvent ImmutablePreferredStoreChangedEvent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private String storeId;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code Events.PreferredStoreChangedEvent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(Events.PreferredStoreChangedEvent instance) {
      Preconditions.checkNotNull(instance, "instance");
      String storeIdValue = instance.getStoreId();
      // A null from the source is skipped, so a storeId already set on this builder is kept rather
      // than cleared.
      if (storeIdValue != null) {
        storeId(storeIdValue);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link Events.PreferredStoreChangedEvent#getStoreId() storeId} attribute.
     * @param storeId The value for storeId (can be null)
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder storeId(String storeId) {
      this.storeId = storeId;
      return this;
    }

    /**
     * Builds a new {@link ImmutablePreferredStoreChangedEvent ImmutablePreferredStoreChangedEvent}.
     * @return An immutable instance of PreferredStoreChangedEvent
     */
    public ImmutablePreferredStoreChangedEvent build() {
      // There are no required attributes, so build never throws. An untouched builder yields a
      // null storeId.
      return new ImmutablePreferredStoreChangedEvent(storeId);
    }
  }
}
