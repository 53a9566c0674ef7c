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
 * Holds a list of promotion ids that cannot change after construction. New values come only from
 * the builder or the with methods, which always make a fresh instance.
 */
@SuppressFBWarnings
public final class ImmutableGetAvailablePromotionsSummaryOutput
    implements GetAvailablePromotionsSummaryOutput {
  private final ImmutableList<String> promotionIds;

  /**
   * Takes the list as given; every caller passes a list already built as immutable.
   */
  private ImmutableGetAvailablePromotionsSummaryOutput(ImmutableList<String> promotionIds) {
    this.promotionIds = promotionIds;
  }

  /**
   * @return The value of the {@code promotionIds} attribute
   */
  @JsonProperty("promotionIds")
  @Override
  public ImmutableList<String> getPromotionIds() {
    return promotionIds;
  }

  /**
   * Copy the current immutable object by replacing the {@link GetAvailablePromotionsSummaryOutput#getPromotionIds() promotionIds} attribute.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableGetAvailablePromotionsSummaryOutput withPromotionIds(String... elements) {
    // copyOf rejects null elements with a NullPointerException, and a null array also fails.
    ImmutableList<String> newValue = ImmutableList.copyOf(elements);
    return new ImmutableGetAvailablePromotionsSummaryOutput(newValue);
  }

  /**
   * Copy the current immutable object by replacing the {@link GetAvailablePromotionsSummaryOutput#getPromotionIds() promotionIds} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @return A modified copy of {@code this} object
   */
  public final ImmutableGetAvailablePromotionsSummaryOutput withPromotionIds(Iterable<String> elements) {
    // Only the same reference short-circuits; an equal but distinct iterable is still copied into
    // a new instance.
    if (this.promotionIds == elements) return this;
    ImmutableList<String> newValue = ImmutableList.copyOf(elements);
    return new ImmutableGetAvailablePromotionsSummaryOutput(newValue);
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableGetAvailablePromotionsSummaryOutput
        && equalTo((ImmutableGetAvailablePromotionsSummaryOutput) another);
  }

  private boolean equalTo(ImmutableGetAvailablePromotionsSummaryOutput another) {
    return promotionIds.equals(another.promotionIds);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    // Same as h = h * 33 + list hash. For an empty list the list hash is 1, so the result is 5381
    // * 33 + 1 = 177574.
    h += (h << 5) + promotionIds.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper("GetAvailablePromotionsSummaryOutput")
        .omitNullValues()
        .add("promotionIds", promotionIds)
        .toString();
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableGetAvailablePromotionsSummaryOutput fromJson(Json json) {
    Builder builder = ImmutableGetAvailablePromotionsSummaryOutput.builder();
    // A missing property leaves the default empty list; an explicit JSON null reaches here as null
    // and is skipped, giving an empty list too.
    if (json.promotionIds != null) {
      builder.addAllPromotionIds(json.promotionIds);
    }
    return builder.build();
  }

  public static ImmutableGetAvailablePromotionsSummaryOutput copyOf(GetAvailablePromotionsSummaryOutput instance) {
    if (instance instanceof ImmutableGetAvailablePromotionsSummaryOutput) {
      return (ImmutableGetAvailablePromotionsSummaryOutput) instance;
    }
    return ImmutableGetAvailablePromotionsSummaryOutput.builder()
        .from(instance)
        .build();
  }

  public static ImmutableGetAvailablePromotionsSummaryOutput.Builder builder() {
    return new ImmutableGetAvailablePromotionsSummaryOutput.Builder();
  }

  public static final class Builder {
    private ImmutableList.Builder<String> promotionIds = ImmutableList.builder();

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code GetAvailablePromotionsSummaryOutput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return A reference to this Builder
     */
    public final Builder from(GetAvailablePromotionsSummaryOutput instance) {
      Preconditions.checkNotNull(instance, "instance");
      // Appends to whatever the builder already holds, so calling from twice duplicates every id.
      addAllPromotionIds(instance.getPromotionIds());
      return this;
    }

    /**
     * Adds one element to {@link GetAvailablePromotionsSummaryOutput#getPromotionIds() promotionIds} list.
     * @param element A promotionIds element
     * @return A reference to this Builder
     */
    public final Builder addPromotionIds(String element) {
      this.promotionIds.add(element);
      return this;
    }

    /**
     * Adds elements to {@link GetAvailablePromotionsSummaryOutput#getPromotionIds() promotionIds} list.
     * @param elements An array of promotionIds elements
     * @return A reference to this Builder
     */
    public final Builder addPromotionIds(String... elements) {
      this.promotionIds.add(elements);
      return this;
    }


    /**
     * Sets or replaces all elements for {@link GetAvailablePromotionsSummaryOutput#getPromotionIds() promotionIds} list.
     * @param elements An iterable of promotionIds elements
     * @return A reference to this Builder
     */
    @JsonProperty("promotionIds")
    public final Builder promotionIds(Iterable<String> elements) {
      // Starts a fresh list builder so earlier additions are dropped rather than merged.
      this.promotionIds = ImmutableList.builder();
      return addAllPromotionIds(elements);
    }

    /**
     * Adds elements to {@link GetAvailablePromotionsSummaryOutput#getPromotionIds() promotionIds} list.
     * @param elements An iterable of promotionIds elements
     * @return A reference to this Builder
     */
    public final Builder addAllPromotionIds(Iterable<String> elements) {
      this.promotionIds.addAll(elements);
      return this;
    }

    /**
     * Builds a new {@link ImmutableGetAvailablePromotionsSummaryOutput ImmutableGetAvailablePromotionsSummaryOutput}.
     * @return An immutable instance of GetAvailablePromotionsSummaryOutput
     */
    public ImmutableGetAvailablePromotionsSummaryOutput build() {
      // The builder stays usable after this; later additions do not affect the instance already
      // built.
      return new ImmutableGetAvailablePromotionsSummaryOutput(promotionIds.build());
    }
  }

  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Deprecated
  static final class Json implements GetAvailablePromotionsSummaryOutput {
    List<String> promotionIds = ImmutableList.of();

    @JsonProperty("promotionIds")
    public void setPromotionIds(List<String> promotionIds) {
      this.promotionIds = promotionIds;
    }

    /**
     * Json exists only to receive values through its setters; reading through the interface is not
     * supported.
     */
    @Override
    public List<String> getPromotionIds() { throw new UnsupportedOperationException(); }
  }
}
