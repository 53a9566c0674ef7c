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
 * Immutable holder of a notification topic list. Each change through a with method or the builder
 * produces a new instance and leaves this one untouched.
 */
@SuppressFBWarnings
public final class ImmutableGetNotificationTopicsOutput
    implements GetNotificationTopicsOutput {
  private final ImmutableList<NotificationTopic> notificationTopics;

  private ImmutableGetNotificationTopicsOutput(ImmutableList<NotificationTopic> notificationTopics) {
    this.notificationTopics = notificationTopics;
  }

  /**
   * @return The value of the {@code notificationTopics} attribute
   */
  @JsonProperty("notificationTopics")
  @Override
  public ImmutableList<NotificationTopic> getNotificationTopics() {
    return notificationTopics;
  }

  /**
   * Copy the current immutable object by replacing the {@link GetNotificationTopicsOutput#getNotificationTopics() notificationTopics} attribute.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableGetNotificationTopicsOutput withNotificationTopics(NotificationTopic... elements) {
    // copyOf throws NullPointerException for a null array or any null element.
    ImmutableList<NotificationTopic> newValue = ImmutableList.copyOf(elements);
    return new ImmutableGetNotificationTopicsOutput(newValue);
  }

  /**
   * Copy the current immutable object by replacing the {@link GetNotificationTopicsOutput#getNotificationTopics() notificationTopics} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @return A modified copy of {@code this} object
   */
  public final ImmutableGetNotificationTopicsOutput withNotificationTopics(Iterable<? extends NotificationTopic> elements) {
    // Reference comparison only: passing this instance's own list returns this, but an equal copy
    // is still rebuilt.
    if (this.notificationTopics == elements) return this;
    ImmutableList<NotificationTopic> newValue = ImmutableList.copyOf(elements);
    return new ImmutableGetNotificationTopicsOutput(newValue);
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableGetNotificationTopicsOutput
        && equalTo((ImmutableGetNotificationTopicsOutput) another);
  }

  private boolean equalTo(ImmutableGetNotificationTopicsOutput another) {
    return notificationTopics.equals(another.notificationTopics);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    // Equivalent to h = h * 33 + list hash. An empty list hashes to 1, giving 5381 * 33 + 1 =
    // 177574.
    h += (h << 5) + notificationTopics.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper("GetNotificationTopicsOutput")
        .omitNullValues()
        .add("notificationTopics", notificationTopics)
        .toString();
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableGetNotificationTopicsOutput fromJson(Json json) {
    Builder builder = ImmutableGetNotificationTopicsOutput.builder();
    // An absent property keeps the default empty list; an explicit JSON null lands here as null
    // and is skipped.
    if (json.notificationTopics != null) {
      builder.addAllNotificationTopics(json.notificationTopics);
    }
    return builder.build();
  }

  public static ImmutableGetNotificationTopicsOutput copyOf(GetNotificationTopicsOutput instance) {
    if (instance instanceof ImmutableGetNotificationTopicsOutput) {
      return (ImmutableGetNotificationTopicsOutput) instance;
    }
    return ImmutableGetNotificationTopicsOutput.builder()
        .from(instance)
        .build();
  }

  public static ImmutableGetNotificationTopicsOutput.Builder builder() {
    return new ImmutableGetNotificationTopicsOutput.Builder();
  }

  public static final class Builder {
    private ImmutableList.Builder<NotificationTopic> notificationTopics = ImmutableList.builder();

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code GetNotificationTopicsOutput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return A reference to this Builder
     */
    public final Builder from(GetNotificationTopicsOutput instance) {
      Preconditions.checkNotNull(instance, "instance");
      // Adds to the current contents instead of replacing them, so topics already in the builder
      // stay.
      addAllNotificationTopics(instance.getNotificationTopics());
      return this;
    }

    /**
     * Adds one element to {@link GetNotificationTopicsOutput#getNotificationTopics() notificationTopics} list.
     * @param element A notificationTopics element
     * @return A reference to this Builder
     */
    public final Builder addNotificationTopics(NotificationTopic element) {
      this.notificationTopics.add(element);
      return this;
    }

    /**
     * Adds elements to {@link GetNotificationTopicsOutput#getNotificationTopics() notificationTopics} list.
     * @param elements An array of notificationTopics elements
     * @return A reference to this Builder
     */
    public final Builder addNotificationTopics(NotificationTopic... elements) {
      this.notificationTopics.add(elements);
      return this;
    }


    /**
     * Sets or replaces all elements for {@link GetNotificationTopicsOutput#getNotificationTopics() notificationTopics} list.
     * @param elements An iterable of notificationTopics elements
     * @return A reference to this Builder
     */
    @JsonProperty("notificationTopics")
    public final Builder notificationTopics(Iterable<? extends NotificationTopic> elements) {
      // Discards anything added earlier by swapping in a new list builder before adding.
      this.notificationTopics = ImmutableList.builder();
      return addAllNotificationTopics(elements);
    }

    /**
     * Adds elements to {@link GetNotificationTopicsOutput#getNotificationTopics() notificationTopics} list.
     * @param elements An iterable of notificationTopics elements
     * @return A reference to this Builder
     */
    public final Builder addAllNotificationTopics(Iterable<? extends NotificationTopic> elements) {
      // A null element in the iterable makes the add fail with NullPointerException.
      this.notificationTopics.addAll(elements);
      return this;
    }

    /**
     * Builds a new {@link ImmutableGetNotificationTopicsOutput ImmutableGetNotificationTopicsOutput}.
     * @return An immutable instance of GetNotificationTopicsOutput
     */
    public ImmutableGetNotificationTopicsOutput build() {
      // Each build takes a snapshot; further additions to this builder do not change instances
      // already built.
      return new ImmutableGetNotificationTopicsOutput(notificationTopics.build());
    }
  }

  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Deprecated
  static final class Json implements GetNotificationTopicsOutput {
    List<NotificationTopic> notificationTopics = ImmutableList.of();

    @JsonProperty("notificationTopics")
    public void setNotificationTopics(List<NotificationTopic> notificationTopics) {
      this.notificationTopics = notificationTopics;
    }

    /**
     * Only the setter is used during binding; reading through the interface throws.
     */
    @Override
    public List<NotificationTopic> getNotificationTopics() { throw new UnsupportedOperationException(); }
  }
}
