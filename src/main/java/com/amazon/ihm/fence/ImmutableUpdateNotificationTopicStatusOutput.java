package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Immutable holder for the topic statuses returned by an update. Instances come only from the
 * builder, the with methods or fromJson, so the list is never null and holds no null elements.
 */
@SuppressFBWarnings
public final class ImmutableUpdateNotificationTopicStatusOutput
    implements UpdateNotificationTopicStatusOutput {
  /**
   * Always an ImmutableList. The getter returns it directly, and callers cannot change it.
   */
  private final ImmutableList<NotificationTopicStatus> notificationTopicStatuses;

  /**
   * Private, so every instance gets its list from ImmutableList copying or building.
   */
  private ImmutableUpdateNotificationTopicStatusOutput(
      ImmutableList<NotificationTopicStatus> notificationTopicStatuses) {
    this.notificationTopicStatuses = notificationTopicStatuses;
  }

  /**
   * @return The value of the {@code notificationTopicStatuses} attribute
   */
  @JsonProperty("notificationTopicStatuses")
  @Override
  public ImmutableList<NotificationTopicStatus> getNotificationTopicStatuses() {
    return notificationTopicStatuses;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link UpdateNotificationTopicStatusOutput#getNotificationTopicStatuses() notificationTopicStatuses} attribute.
   * @param value A new value for notificationTopicStatuses
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableUpdateNotificationTopicStatusOutput withNotificationTopicStatuses(NotificationTopicStatus... value) {
    // ImmutableList.copyOf copies the array, so later writes to the caller's array do not reach
    // this instance. A null element throws NullPointerException.
    ImmutableList<NotificationTopicStatus> newValue = ImmutableList.copyOf(value);
    return new ImmutableUpdateNotificationTopicStatusOutput(newValue);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link UpdateNotificationTopicStatusOutput#getNotificationTopicStatuses() notificationTopicStatuses} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param elements An iterable of notificationTopicStatuses elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableUpdateNotificationTopicStatusOutput withNotificationTopicStatuses(Iterable<? extends NotificationTopicStatus> elements) {
    // Identity check only. An equal but distinct list is still copied, though copyOf of an
    // ImmutableList returns it as is.
    if (this.notificationTopicStatuses == elements) return this;
    ImmutableList<NotificationTopicStatus> newValue = ImmutableList.copyOf(elements);
    return new ImmutableUpdateNotificationTopicStatusOutput(newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableUpdateNotificationTopicStatusOutput} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    // instanceof also rejects null and any other implementation of the interface, even one with an
    // equal list.
    return another instanceof ImmutableUpdateNotificationTopicStatusOutput
        && equalTo((ImmutableUpdateNotificationTopicStatusOutput) another);
  }

  private boolean equalTo(ImmutableUpdateNotificationTopicStatusOutput another) {
    return notificationTopicStatuses.equals(another.notificationTopicStatuses);
  }

  /**
   * Computes a hash code from attributes: {@code notificationTopicStatuses}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // 5381 + (5381 << 5) is 5381 * 33 = 177573, so the result is 177573 plus the list hash. An
    // empty list hashes to 1, giving 177574.
    int h = 5381;
    h += (h << 5) + notificationTopicStatuses.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code UpdateNotificationTopicStatusOutput} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("UpdateNotificationTopicStatusOutput")
        .omitNullValues()
        .add("notificationTopicStatuses", notificationTopicStatuses)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link UpdateNotificationTopicStatusOutput} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable UpdateNotificationTopicStatusOutput instance
   */
  public static ImmutableUpdateNotificationTopicStatusOutput copyOf(UpdateNotificationTopicStatusOutput instance) {
    // Already immutable, so it is shared instead of copied.
    if (instance instanceof ImmutableUpdateNotificationTopicStatusOutput) {
      return (ImmutableUpdateNotificationTopicStatusOutput) instance;
    }
    // Any other implementation is read once through its getter and its elements are copied.
    return ImmutableUpdateNotificationTopicStatusOutput.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableUpdateNotificationTopicStatusOutput ImmutableUpdateNotificationTopicStatusOutput}.
   * @return A new ImmutableUpdateNotificationTopicStatusOutput builder
   */
  public static ImmutableUpdateNotificationTopicStatusOutput.Builder builder() {
    return new ImmutableUpdateNotificationTopicStatusOutput.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableUpdateNotificationTopicStatusOutput ImmutableUpdateNotificationTopicStatusOutput}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * Collects elements until build. notificationTopicStatuses(...) replaces it outright, and
     * every add method appends to it.
     */
    private ImmutableList.Builder<NotificationTopicStatus> notificationTopicStatuses = ImmutableList.builder();

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code UpdateNotificationTopicStatusOutput} instance.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(UpdateNotificationTopicStatusOutput instance) {
      // Fails at once with the message "instance" rather than later inside the getter call.
      Preconditions.checkNotNull(instance, "instance");
      addAllNotificationTopicStatuses(instance.getNotificationTopicStatuses());
      return this;
    }

    /**
     * Adds one element to {@link UpdateNotificationTopicStatusOutput#getNotificationTopicStatuses() notificationTopicStatuses} list.
     * @param element A notificationTopicStatuses element
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addNotificationTopicStatuses(NotificationTopicStatus element) {
      this.notificationTopicStatuses.add(element);
      return this;
    }

    /**
     * Adds elements to {@link UpdateNotificationTopicStatusOutput#getNotificationTopicStatuses() notificationTopicStatuses} list.
     * @param elements An array of notificationTopicStatuses elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addNotificationTopicStatuses(NotificationTopicStatus... elements) {
      this.notificationTopicStatuses.add(elements);
      return this;
    }


    /**
     * Sets or replaces all elements for {@link UpdateNotificationTopicStatusOutput#getNotificationTopicStatuses() notificationTopicStatuses} list.
     * @param elements An iterable of notificationTopicStatuses elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("notificationTopicStatuses")
    public final Builder notificationTopicStatuses(Iterable<? extends NotificationTopicStatus> elements) {
      // A fresh builder drops the elements added so far. Later add calls append to the new set.
      this.notificationTopicStatuses = ImmutableList.builder();
      return addAllNotificationTopicStatuses(elements);
    }

    /**
     * Adds elements to {@link UpdateNotificationTopicStatusOutput#getNotificationTopicStatuses() notificationTopicStatuses} list.
     * @param elements An iterable of notificationTopicStatuses elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addAllNotificationTopicStatuses(Iterable<? extends NotificationTopicStatus> elements) {
      this.notificationTopicStatuses.addAll(elements);
      return this;
    }

    /**
     * Builds a new {@link ImmutableUpdateNotificationTopicStatusOutput ImmutableUpdateNotificationTopicStatusOutput}.
     * @return An immutable instance of UpdateNotificationTopicStatusOutput
     */
    public ImmutableUpdateNotificationTopicStatusOutput build() {
      // Each call builds from the current elements, so adds made after one build do not change an
      // instance already returned.
      return new ImmutableUpdateNotificationTopicStatusOutput(notificationTopicStatuses.build());
    }
  }


  /**
   * Jackson binds the whole JSON value to Json first. This method then copies its list through the
   * builder, which rejects null elements.
   */
  @JsonCreator(mode=JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableUpdateNotificationTopicStatusOutput fromJson(Json json) {
    ImmutableUpdateNotificationTopicStatusOutput.Builder builder = ImmutableUpdateNotificationTopicStatusOutput.builder();
    // An explicit JSON null reaches here as null, and an absent property keeps the empty default.
    // Both give an empty list.
    if (json.notificationTopicStatuses != null) {
      builder.addAllNotificationTopicStatuses(json.notificationTopicStatuses);
    }
    return builder.build();
  }

  /**
   * Field detection is off, so the list is filled only through the annotated setter.
   */
  @JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  @Deprecated
  static final class Json implements UpdateNotificationTopicStatusOutput {
    /**
     * Used when the payload has no notificationTopicStatuses property.
     */
    List<NotificationTopicStatus> notificationTopicStatuses = ImmutableList.of();
    @JsonProperty("notificationTopicStatuses")
    public void setNotificationTopicStatuses(List<NotificationTopicStatus> notificationTopicStatuses) {
      this.notificationTopicStatuses = notificationTopicStatuses;
    }
    /**
     * fromJson reads the field directly, so this getter has no use and throws if called.
     */
    @Override
    public List<NotificationTopicStatus> getNotificationTopicStatuses() { throw new UnsupportedOperationException(); }
  }

}
