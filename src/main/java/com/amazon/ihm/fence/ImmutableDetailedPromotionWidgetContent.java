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
 * Immutable implementation of {@link DetailedPromotionWidgetContent}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableDetailedPromotionWidgetContent.builder()}.
 */
@SuppressWarnings({"all"})
@SuppressFBWarnings
public final class ImmutableDetailedPromotionWidgetContent implements DetailedPromotionWidgetContent {
  // promotionId, linkExtraInfo and imageUrl are never null, because the builder and the with*
  // methods reject null for them. destination and linkTitle may be null.
  private final String promotionId;
  private final StyledString linkExtraInfo;
  private final String imageUrl;
  private final String destination;
  private final String linkTitle;

  private ImmutableDetailedPromotionWidgetContent(
      String promotionId,
      StyledString linkExtraInfo,
      String imageUrl,
      String destination,
      String linkTitle) {
    this.promotionId = promotionId;
    this.linkExtraInfo = linkExtraInfo;
    this.imageUrl = imageUrl;
    this.destination = destination;
    this.linkTitle = linkTitle;
  }

  @JsonProperty("promotionId")
  @Override
  public String getPromotionId() {
    return promotionId;
  }

  @JsonProperty("linkExtraInfo")
  @Override
  public StyledString getLinkExtraInfo() {
    return linkExtraInfo;
  }

  @JsonProperty("imageUrl")
  @Override
  public String getImageUrl() {
    return imageUrl;
  }

  @JsonProperty("destination")
  @Override
  public String getDestination() {
    return destination;
  }

  @JsonProperty("linkTitle")
  @Override
  public String getLinkTitle() {
    return linkTitle;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link DetailedPromotionWidgetContent#getPromotionId() promotionId} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for promotionId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableDetailedPromotionWidgetContent withPromotionId(String value) {
    // Calling equals on the current value works because it is never null. A null argument compares
    // unequal and is then rejected by checkNotNull with a NullPointerException naming promotionId.
    if (this.promotionId.equals(value)) {
      return this;
    }
    String newValue = Preconditions.checkNotNull(value, "promotionId");
    return new ImmutableDetailedPromotionWidgetContent(
        newValue,
        this.linkExtraInfo,
        this.imageUrl,
        this.destination,
        this.linkTitle);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link DetailedPromotionWidgetContent#getLinkExtraInfo() linkExtraInfo} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for linkExtraInfo
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableDetailedPromotionWidgetContent withLinkExtraInfo(StyledString value) {
    // This is an identity check, so an equal but distinct StyledString still produces a copy. Null
    // is rejected on the next line.
    if (this.linkExtraInfo == value) {
      return this;
    }
    StyledString newValue = Preconditions.checkNotNull(value, "linkExtraInfo");
    return new ImmutableDetailedPromotionWidgetContent(
        this.promotionId,
        newValue,
        this.imageUrl,
        this.destination,
        this.linkTitle);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link DetailedPromotionWidgetContent#getImageUrl() imageUrl} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for imageUrl
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableDetailedPromotionWidgetContent withImageUrl(String value) {
    // Same rule as withPromotionId: null is rejected after the equals check, with imageUrl in the
    // message.
    if (this.imageUrl.equals(value)) {
      return this;
    }
    String newValue = Preconditions.checkNotNull(value, "imageUrl");
    return new ImmutableDetailedPromotionWidgetContent(
        this.promotionId,
        this.linkExtraInfo,
        newValue,
        this.destination,
        this.linkTitle);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link DetailedPromotionWidgetContent#getDestination() destination} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for destination
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableDetailedPromotionWidgetContent withDestination(String value) {
    // Nullable attribute. Objects.equal handles null on either side, and null is stored as given.
    if (Objects.equal(this.destination, value)) {
      return this;
    }
    return new ImmutableDetailedPromotionWidgetContent(
        this.promotionId,
        this.linkExtraInfo,
        this.imageUrl,
        value,
        this.linkTitle);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link DetailedPromotionWidgetContent#getLinkTitle() linkTitle} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for linkTitle
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableDetailedPromotionWidgetContent withLinkTitle(String value) {
    // Nullable, like destination. Passing null clears the title.
    if (Objects.equal(this.linkTitle, value)) {
      return this;
    }
    return new ImmutableDetailedPromotionWidgetContent(
        this.promotionId,
        this.linkExtraInfo,
        this.imageUrl,
        this.destination,
        value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableDetailedPromotionWidgetContent} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableDetailedPromotionWidgetContent
        && equalTo((ImmutableDetailedPromotionWidgetContent) another);
  }

  private boolean equalTo(ImmutableDetailedPromotionWidgetContent another) {
    // Required fields are compared with equals directly because they cannot be null. The nullable
    // destination and linkTitle use Objects.equal.
    return promotionId.equals(another.promotionId)
        && linkExtraInfo.equals(another.linkExtraInfo)
        && imageUrl.equals(another.imageUrl)
        && Objects.equal(destination, another.destination)
        && Objects.equal(linkTitle, another.linkTitle);
  }

  /**
   * Computes a hash code from attributes: {@code promotionId}, {@code linkExtraInfo}, {@code imageUrl}, {@code destination}, {@code linkTitle}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Computes h = h * 33 + hash for each attribute, starting from 5381 and wrapping on overflow.
    // A null destination or linkTitle contributes 0. The required fields call hashCode directly,
    // which relies on their non-null invariant.
    int h = 5381;
    h += (h << 5) + promotionId.hashCode();
    h += (h << 5) + linkExtraInfo.hashCode();
    h += (h << 5) + imageUrl.hashCode();
    h += (h << 5) + Objects.hashCode(destination);
    h += (h << 5) + Objects.hashCode(linkTitle);
    return h;
  }

  /**
   * Prints the immutable value {@code DetailedPromotionWidgetContent} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // omitNullValues leaves out destination and linkTitle when they are null. The three required
    // fields always print.
    return MoreObjects.toStringHelper("DetailedPromotionWidgetContent")
        .omitNullValues()
        .add("promotionId", promotionId)
        .add("linkExtraInfo", linkExtraInfo)
        .add("imageUrl", imageUrl)
        .add("destination", destination)
        .add("linkTitle", linkTitle)
        .toString();
  }

  // Holder for Jackson binding, converted by fromJson. Its accessors throw, so it must not reach
  // copyOf or Builder.from.
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements DetailedPromotionWidgetContent {
    String promotionId;
    StyledString linkExtraInfo;
    String imageUrl;
    String destination;
    String linkTitle;
    @JsonProperty("promotionId")
    public void setPromotionId(String promotionId) {
      this.promotionId = promotionId;
    }
    @JsonProperty("linkExtraInfo")
    public void setLinkExtraInfo(StyledString linkExtraInfo) {
      this.linkExtraInfo = linkExtraInfo;
    }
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
    public String getPromotionId() { throw new UnsupportedOperationException(); }
    @Override
    public StyledString getLinkExtraInfo() { throw new UnsupportedOperationException(); }
    @Override
    public String getImageUrl() { throw new UnsupportedOperationException(); }
    @Override
    public String getDestination() { throw new UnsupportedOperationException(); }
    @Override
    public String getLinkTitle() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableDetailedPromotionWidgetContent fromJson(Json json) {
    ImmutableDetailedPromotionWidgetContent.Builder builder = ImmutableDetailedPromotionWidgetContent.builder();
    // Null or absent fields are not forwarded, so the null-checking setters are never hit from
    // here. A missing required field leaves its bit set, and build() throws IllegalStateException
    // listing it.
    if (json.promotionId != null) {
      builder.promotionId(json.promotionId);
    }
    if (json.linkExtraInfo != null) {
      builder.linkExtraInfo(json.linkExtraInfo);
    }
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

  /**
   * Creates an immutable copy of a {@link DetailedPromotionWidgetContent} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable DetailedPromotionWidgetContent instance
   */
  public static ImmutableDetailedPromotionWidgetContent copyOf(DetailedPromotionWidgetContent instance) {
    // An immutable instance is returned unchanged. Otherwise every required accessor must return
    // non-null, or the builder's setters throw.
    if (instance instanceof ImmutableDetailedPromotionWidgetContent) {
      return (ImmutableDetailedPromotionWidgetContent) instance;
    }
    return ImmutableDetailedPromotionWidgetContent.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableDetailedPromotionWidgetContent ImmutableDetailedPromotionWidgetContent}.
   * @return A new ImmutableDetailedPromotionWidgetContent builder
   */
  public static ImmutableDetailedPromotionWidgetContent.Builder builder() {
    return new ImmutableDetailedPromotionWidgetContent.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableDetailedPromotionWidgetContent ImmutableDetailedPromotionWidgetContent}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_PROMOTION_ID = 0x1L;
    private static final long INIT_BIT_LINK_EXTRA_INFO = 0x2L;
    private static final long INIT_BIT_IMAGE_URL = 0x4L;
    /**
     * 0x7 covers the three required bits: promotionId 0x1, linkExtraInfo 0x2 and imageUrl 0x4.
     * destination and linkTitle are optional and have no bit.
     */
    private long initBits = 0x7L;

    private String promotionId;
    private StyledString linkExtraInfo;
    private String imageUrl;
    private String destination;
    private String linkTitle;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code DetailedPromotionWidgetContent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(DetailedPromotionWidgetContent instance) {
      Preconditions.checkNotNull(instance, "instance");
      // The cast selects the private from(Object) overload. Without it, the call resolves back to
      // this public method and recurses until the stack overflows.
      from((Object) instance);
      return this;
    }

    /**
     * Fill a builder with attribute values from the provided {@code BasePromotionWidgetContent} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(BasePromotionWidgetContent instance) {
      Preconditions.checkNotNull(instance, "instance");
      from((Object) instance);
      return this;
    }

    /**
     * An object may implement either or both interfaces. Each branch copies only the attributes
     * its interface declares, so one call fills everything that applies. Required values go
     * through null-checking setters, so a source returning null for one throws a
     * NullPointerException. A null destination or linkTitle is skipped and keeps any value already
     * in the builder.
     */
    private void from(Object object) {
      if (object instanceof DetailedPromotionWidgetContent) {
        DetailedPromotionWidgetContent instance = (DetailedPromotionWidgetContent) object;
        linkExtraInfo(instance.getLinkExtraInfo());
        promotionId(instance.getPromotionId());
      }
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
     * Initializes the value for the {@link DetailedPromotionWidgetContent#getPromotionId() promotionId} attribute.
     * @param promotionId The value for promotionId 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("promotionId")
    public final Builder promotionId(String promotionId) {
      // Fails on null here, with the attribute name in the message, before the init bit is
      // cleared. The bit therefore stays set after a rejected call.
      this.promotionId = Preconditions.checkNotNull(promotionId, "promotionId");
      initBits &= ~INIT_BIT_PROMOTION_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link DetailedPromotionWidgetContent#getLinkExtraInfo() linkExtraInfo} attribute.
     * @param linkExtraInfo The value for linkExtraInfo 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("linkExtraInfo")
    public final Builder linkExtraInfo(StyledString linkExtraInfo) {
      this.linkExtraInfo = Preconditions.checkNotNull(linkExtraInfo, "linkExtraInfo");
      initBits &= ~INIT_BIT_LINK_EXTRA_INFO;
      return this;
    }

    /**
     * Initializes the value for the {@link DetailedPromotionWidgetContent#getImageUrl() imageUrl} attribute.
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
     * Initializes the value for the {@link DetailedPromotionWidgetContent#getDestination() destination} attribute.
     * @param destination The value for destination 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("destination")
    public final Builder destination(String destination) {
      this.destination = destination;
      return this;
    }

    /**
     * Initializes the value for the {@link DetailedPromotionWidgetContent#getLinkTitle() linkTitle} attribute.
     * @param linkTitle The value for linkTitle 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("linkTitle")
    public final Builder linkTitle(String linkTitle) {
      this.linkTitle = linkTitle;
      return this;
    }

    /**
     * Builds a new {@link ImmutableDetailedPromotionWidgetContent ImmutableDetailedPromotionWidgetContent}.
     * @return An immutable instance of DetailedPromotionWidgetContent
     * @throws IllegalStateException if any required attributes are missing
     */
    public ImmutableDetailedPromotionWidgetContent build() {
      // Any remaining bit means a required attribute was never set.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableDetailedPromotionWidgetContent(promotionId, linkExtraInfo, imageUrl, destination, linkTitle);
    }

    /**
     * For example, initBits 0x5 (promotionId and imageUrl still unset) gives the message list
     * [promotionId, imageUrl].
     */
    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<String>();
      if ((initBits & INIT_BIT_PROMOTION_ID) != 0) attributes.add("promotionId");
      if ((initBits & INIT_BIT_LINK_EXTRA_INFO) != 0) attributes.add("linkExtraInfo");
      if ((initBits & INIT_BIT_IMAGE_URL) != 0) attributes.add("imageUrl");
      return "Cannot build DetailedPromotionWidgetContent, some of required attributes are not set " + attributes;
    }
  }
}
