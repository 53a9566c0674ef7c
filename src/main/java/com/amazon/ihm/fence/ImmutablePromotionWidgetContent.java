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
 * Immutable implementation of {@link PromotionWidgetContent}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutablePromotionWidgetContent.builder()}.
 */
@SuppressFBWarnings
public final class ImmutablePromotionWidgetContent implements PromotionWidgetContent {
  /**
   * imageUrl is required and never null. destination and linkTitle are optional and may be null.
   */
  private final String imageUrl;
  private final String destination;
  private final String linkTitle;

  private ImmutablePromotionWidgetContent(
      String imageUrl,
      String destination,
      String linkTitle) {
    this.imageUrl = imageUrl;
    this.destination = destination;
    this.linkTitle = linkTitle;
  }

  /**
   * @return The value of the {@code imageUrl} attribute
   */
  @JsonProperty("imageUrl")
  @Override
  public String getImageUrl() {
    return imageUrl;
  }

  /**
   * @return The value of the {@code destination} attribute
   */
  @JsonProperty("destination")
  @Override
  public String getDestination() {
    return destination;
  }

  /**
   * @return The value of the {@code linkTitle} attribute
   */
  @JsonProperty("linkTitle")
  @Override
  public String getLinkTitle() {
    return linkTitle;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link PromotionWidgetContent#getImageUrl() imageUrl} attribute.
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for imageUrl
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePromotionWidgetContent withImageUrl(String value) {
    // Passing the current value returns this. Null fails equals and is then rejected by
    // checkNotNull with NullPointerException.
    if (this.imageUrl.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "imageUrl");
    return new ImmutablePromotionWidgetContent(newValue, this.destination, this.linkTitle);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link PromotionWidgetContent#getDestination() destination} attribute (can be {@code null}).
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for destination (can be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePromotionWidgetContent withDestination(String value) {
    // destination may be null, so the comparison tolerates null and no null check follows.
    if (Objects.equal(this.destination, value)) return this;
    return new ImmutablePromotionWidgetContent(this.imageUrl, value, this.linkTitle);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link PromotionWidgetContent#getLinkTitle() linkTitle} attribute (can be {@code null}).
   * An equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for linkTitle (can be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutablePromotionWidgetContent withLinkTitle(String value) {
    if (Objects.equal(this.linkTitle, value)) return this;
    return new ImmutablePromotionWidgetContent(this.imageUrl, this.destination, value);
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutablePromotionWidgetContent
        && equalTo((ImmutablePromotionWidgetContent) another);
  }

  /**
   * imageUrl is compared directly because it is never null; the optional fields use the
   * null-tolerant check.
   */
  private boolean equalTo(ImmutablePromotionWidgetContent another) {
    return imageUrl.equals(another.imageUrl)
        && Objects.equal(destination, another.destination)
        && Objects.equal(linkTitle, another.linkTitle);
  }

  /**
   * Each step computes h = 33 * h + fieldHash, starting from 5381, and int overflow wraps. A null
   * destination or linkTitle adds 0.
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + imageUrl.hashCode();
    h += (h << 5) + Objects.hashCode(destination);
    h += (h << 5) + Objects.hashCode(linkTitle);
    return h;
  }

  @Override
  public String toString() {
    // A null destination or linkTitle is left out of the text.
    return MoreObjects.toStringHelper("PromotionWidgetContent")
        .omitNullValues()
        .add("imageUrl", imageUrl)
        .add("destination", destination)
        .add("linkTitle", linkTitle)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link PromotionWidgetContent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable PromotionWidgetContent instance
   */
  public static ImmutablePromotionWidgetContent copyOf(PromotionWidgetContent instance) {
    if (instance instanceof ImmutablePromotionWidgetContent) {
      return (ImmutablePromotionWidgetContent) instance;
    }
    return ImmutablePromotionWidgetContent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutablePromotionWidgetContent ImmutablePromotionWidgetContent}.
   * <pre>
   * ImmutablePromotionWidgetContent.builder()
   *    .imageUrl(String) // required {@link PromotionWidgetContent#getImageUrl() imageUrl}
   *    .destination(String) // optional {@link PromotionWidgetContent#getDestination() destination}
   *    .linkTitle(String) // optional {@link PromotionWidgetContent#getLinkTitle() linkTitle}
   *    .build();
   * </pre>
   * @return A new ImmutablePromotionWidgetContent builder
   */
  public static ImmutablePromotionWidgetContent.Builder builder() {
    return new ImmutablePromotionWidgetContent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutablePromotionWidgetContent ImmutablePromotionWidgetContent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * Only imageUrl is required, so the mask has one bit and starts as 0x1. build throws
     * IllegalStateException until imageUrl is set.
     */
    private static final long INIT_BIT_IMAGE_URL = 0x1L;
    private long initBits = 0x1L;

    private String imageUrl;
    private String destination;
    private String linkTitle;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code BasePromotionWidgetContent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(BasePromotionWidgetContent instance) {
      Preconditions.checkNotNull(instance, "instance");
      // The cast to Object selects the private from(Object). Without it, overload resolution picks
      // this same method and recurses until the stack overflows.
      from((Object) instance);
      return this;
    }

    /**
     * Fill a builder with attribute values from the provided {@code PromotionWidgetContent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(PromotionWidgetContent instance) {
      Preconditions.checkNotNull(instance, "instance");
      // Same cast, for the same reason as in the other overload.
      from((Object) instance);
      return this;
    }

    /**
     * Shared body of both public from overloads. Null optional values are skipped, so they do not
     * overwrite values already on the builder. imageUrl goes through its setter, so a null one
     * throws NullPointerException.
     */
    private void from(Object object) {
      if (object instanceof BasePromotionWidgetContent) {
        BasePromotionWidgetContent instance = (BasePromotionWidgetContent) object;
        String destinationValue = instance.getDestination();
        if (destinationValue != null) {
          destination(destinationValue);
        }
        String linkTitleValue = instance.getLinkTitle();
        if (linkTitleValue != null) {
          linkTitle(linkTitleValue);
        }
        imageUrl(instance.getImageUrl());
      }
    }

    /**
     * Initializes the value for the {@link PromotionWidgetContent#getImageUrl() imageUrl} attribute.
     * @param imageUrl The value for imageUrl 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("imageUrl")
    public final Builder imageUrl(String imageUrl) {
      this.imageUrl = Preconditions.checkNotNull(imageUrl, "imageUrl");
      initBits &= ~INIT_BIT_IMAGE_URL;
      return this;
    }

    /**
     * Initializes the value for the {@link PromotionWidgetContent#getDestination() destination} attribute.
     * @param destination The value for destination (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("destination")
    public final Builder destination(String destination) {
      this.destination = destination;
      return this;
    }

    /**
     * Initializes the value for the {@link PromotionWidgetContent#getLinkTitle() linkTitle} attribute.
     * @param linkTitle The value for linkTitle (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("linkTitle")
    public final Builder linkTitle(String linkTitle) {
      this.linkTitle = linkTitle;
      return this;
    }

    /**
     * Builds a new {@link ImmutablePromotionWidgetContent ImmutablePromotionWidgetContent}.
     * @return An immutable instance of PromotionWidgetContent
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutablePromotionWidgetContent build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutablePromotionWidgetContent(imageUrl, destination, linkTitle);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_IMAGE_URL) != 0) attributes.add("imageUrl");
      return "Cannot build PromotionWidgetContent, some of required attributes are not set " + attributes;
    }
  }

  /**
   * Jackson binds input into this holder only through the annotated setters. Its getters throw,
   * and fromJson converts it.
   */
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements PromotionWidgetContent {
    String imageUrl;
    String destination;
    String linkTitle;
    @JsonProperty("imageUrl")
    public void setImageUrl(String imageUrl) {
      this.imageUrl = imageUrl;
    }
    @JsonProperty("destination")
    public void setDestination(String destination) {
      this.destination = destination;
    }
    @JsonProperty("linkTitle")
    public void setLinkTitle(String linkTitle) {
      this.linkTitle = linkTitle;
    }
    @Override
    public String getImageUrl() { throw new UnsupportedOperationException(); }
    @Override
    public String getDestination() { throw new UnsupportedOperationException(); }
    @Override
    public String getLinkTitle() { throw new UnsupportedOperationException(); }
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutablePromotionWidgetContent fromJson(Json json) {
    ImmutablePromotionWidgetContent.Builder builder = ImmutablePromotionWidgetContent.builder();
    // A null or absent imageUrl is not forwarded, so build fails with IllegalStateException naming
    // it. Absent optional values stay null.
    if (json.imageUrl != null) {
      builder.imageUrl(json.imageUrl);
    }
    if (json.destination != null) {
      builder.destination(json.destination);
    }
    if (json.linkTitle != null) {
      builder.linkTitle(json.linkTitle);
    }
    return builder.build();
  }
}
