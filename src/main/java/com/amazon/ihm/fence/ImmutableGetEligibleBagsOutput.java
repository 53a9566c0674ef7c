package com.amazon.ihm.fence;

import com.amazon.ihm.fence.menu.Product;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * storeId is required and never null, sessionId is optional and may be null, and bags is a list
 * that cannot change after construction. Instances come only from the builder or the with methods.
 */
@SuppressFBWarnings
public final class ImmutableGetEligibleBagsOutput
    implements GetEligibleBagsOutput {
  private final ImmutableList<Product> bags;
  private final String storeId;
  private final String sessionId;

  private ImmutableGetEligibleBagsOutput(
      ImmutableList<Product> bags,
      String storeId,
      String sessionId) {
    this.bags = bags;
    this.storeId = storeId;
    this.sessionId = sessionId;
  }

  /**
   * @return The value of the {@code bags} attribute
   */
  @JsonProperty("bags")
  @Override
  public ImmutableList<Product> getBags() {
    return bags;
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
   * @return The value of the {@code sessionId} attribute
   */
  @JsonProperty("sessionId")
  @Override
  public String getSessionId() {
    return sessionId;
  }

  /**
   * Copy the current immutable object by replacing the {@link GetEligibleBagsOutput#getBags() bags} attribute.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableGetEligibleBagsOutput withBags(Product... elements) {
    // Null elements, or a null array, fail with a NullPointerException from copyOf.
    ImmutableList<Product> newValue = ImmutableList.copyOf(elements);
    return new ImmutableGetEligibleBagsOutput(newValue, this.storeId, this.sessionId);
  }

  /**
   * Copy the current immutable object by replacing the {@link GetEligibleBagsOutput#getBags() bags} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @return A modified copy of {@code this} object
   */
  public final ImmutableGetEligibleBagsOutput withBags(Iterable<? extends Product> elements) {
    // Only the identical reference returns this; an equal list held in another object still
    // produces a copy.
    if (this.bags == elements) return this;
    ImmutableList<Product> newValue = ImmutableList.copyOf(elements);
    return new ImmutableGetEligibleBagsOutput(newValue, this.storeId, this.sessionId);
  }

  /**
   * Copy the current immutable object by replacing the {@link GetEligibleBagsOutput#getStoreId() storeId} attribute.
   * A value strict equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for storeId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableGetEligibleBagsOutput withStoreId(String value) {
    // The comparison runs first on the non-null current value, so a null argument goes on to the
    // null check and throws instead of being kept.
    if (this.storeId.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "storeId");
    return new ImmutableGetEligibleBagsOutput(this.bags, newValue, this.sessionId);
  }

  /**
   * Copy the current immutable object by replacing the {@link GetEligibleBagsOutput#getSessionId() sessionId} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for sessionId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableGetEligibleBagsOutput withSessionId(String value) {
    // Null is allowed here and clears sessionId; Objects.equal treats two nulls as equal.
    if (Objects.equal(this.sessionId, value)) return this;
    return new ImmutableGetEligibleBagsOutput(this.bags, this.storeId, value);
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableGetEligibleBagsOutput
        && equalTo((ImmutableGetEligibleBagsOutput) another);
  }

  private boolean equalTo(ImmutableGetEligibleBagsOutput another) {
    // storeId can be compared directly because build never lets it be null; sessionId needs the
    // null-tolerant check.
    return bags.equals(another.bags)
        && storeId.equals(another.storeId)
        && Objects.equal(sessionId, another.sessionId);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    // Each step is h = h * 33 + next hash, so the field order matters. Int overflow just wraps.
    h += (h << 5) + bags.hashCode();
    h += (h << 5) + storeId.hashCode();
    h += (h << 5) + Objects.hashCode(sessionId);
    return h;
  }

  @Override
  public String toString() {
    // A null sessionId is left out of the text rather than printed as null.
    return MoreObjects.toStringHelper("GetEligibleBagsOutput")
        .omitNullValues()
        .add("bags", bags)
        .add("storeId", storeId)
        .add("sessionId", sessionId)
        .toString();
  }

  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableGetEligibleBagsOutput fromJson(Json json) {
    Builder builder = ImmutableGetEligibleBagsOutput.builder();
    if (json.bags != null) {
      builder.addAllBags(json.bags);
    }
    // A payload without storeId leaves the required bit set, and build then throws
    // IllegalStateException.
    if (json.storeId != null) {
      builder.storeId(json.storeId);
    }
    if (json.sessionId != null) {
      builder.sessionId(json.sessionId);
    }
    return builder.build();
  }

  public static ImmutableGetEligibleBagsOutput copyOf(GetEligibleBagsOutput instance) {
    if (instance instanceof ImmutableGetEligibleBagsOutput) {
      return (ImmutableGetEligibleBagsOutput) instance;
    }
    return ImmutableGetEligibleBagsOutput.builder()
        .from(instance)
        .build();
  }

  public static ImmutableGetEligibleBagsOutput.Builder builder() {
    return new ImmutableGetEligibleBagsOutput.Builder();
  }

  public static final class Builder {
    /**
     * Bit flag for storeId in initBits; a set bit means the attribute has not been given yet.
     */
    private static final long INIT_BIT_STORE_ID = 0x1L;
    /**
     * Starts with the storeId bit set, so a new builder cannot build until storeId is supplied.
     */
    private long initBits = 0x1L;

    private ImmutableList.Builder<Product> bags = ImmutableList.builder();
    private String storeId;
    private String sessionId;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code GetEligibleBagsOutput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return A reference to this Builder
     */
    public final Builder from(GetEligibleBagsOutput instance) {
      Preconditions.checkNotNull(instance, "instance");
      addAllBags(instance.getBags());
      // Throws NullPointerException if the source returns a null storeId.
      storeId(instance.getStoreId());
      String sessionIdValue = instance.getSessionId();
      // A null sessionId is skipped so a value already in the builder is kept.
      if (sessionIdValue != null) {
        sessionId(sessionIdValue);
      }
      return this;
    }

    /**
     * Adds one element to {@link GetEligibleBagsOutput#getBags() bags} list.
     * @param element A bags element
     * @return A reference to this Builder
     */
    public final Builder addBags(Product element) {
      this.bags.add(element);
      return this;
    }

    /**
     * Adds elements to {@link GetEligibleBagsOutput#getBags() bags} list.
     * @param elements An array of bags elements
     * @return A reference to this Builder
     */
    public final Builder addBags(Product... elements) {
      this.bags.add(elements);
      return this;
    }


    /**
     * Sets or replaces all elements for {@link GetEligibleBagsOutput#getBags() bags} list.
     * @param elements An iterable of bags elements
     * @return A reference to this Builder
     */
    @JsonProperty("bags")
    public final Builder bags(Iterable<? extends Product> elements) {
      this.bags = ImmutableList.builder();
      return addAllBags(elements);
    }

    /**
     * Adds elements to {@link GetEligibleBagsOutput#getBags() bags} list.
     * @param elements An iterable of bags elements
     * @return A reference to this Builder
     */
    public final Builder addAllBags(Iterable<? extends Product> elements) {
      this.bags.addAll(elements);
      return this;
    }

    /**
     * Initializes the value for the {@link GetEligibleBagsOutput#getStoreId() storeId} attribute.
     * @param storeId The value for storeId 
     * @return A reference to this Builder
     */
    @JsonProperty("storeId")
    public final Builder storeId(String storeId) {
      this.storeId = Preconditions.checkNotNull(storeId, "storeId");
      // Clears the storeId bit; calling this again just replaces the value.
      initBits &= ~INIT_BIT_STORE_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link GetEligibleBagsOutput#getSessionId() sessionId} attribute.
     * @param sessionId The value for sessionId 
     * @return A reference to this Builder
     */
    @JsonProperty("sessionId")
    public final Builder sessionId(String sessionId) {
      this.sessionId = sessionId;
      return this;
    }

    /**
     * Builds a new {@link ImmutableGetEligibleBagsOutput ImmutableGetEligibleBagsOutput}.
     * @return An immutable instance of GetEligibleBagsOutput
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableGetEligibleBagsOutput build() {
      // Any bit still set names a required attribute that was never given.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableGetEligibleBagsOutput(bags.build(), storeId, sessionId);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      // Example: with only bags and sessionId set, the message ends with [storeId].
      if ((initBits & INIT_BIT_STORE_ID) != 0) attributes.add("storeId");
      return "Cannot build GetEligibleBagsOutput, some of required attributes are not set " + attributes;
    }
  }

  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Deprecated
  static final class Json implements GetEligibleBagsOutput {
    List<Product> bags = ImmutableList.of();
    String storeId;
    String sessionId;

    @JsonProperty("bags")
    public void setBags(List<Product> bags) {
      this.bags = bags;
    }

    @JsonProperty("storeId")
    public void setStoreId(String storeId) {
      this.storeId = storeId;
    }

    @JsonProperty("sessionId")
    public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
    }

    /**
     * Json is filled only through its setters; the interface getters are not meant to be called.
     */
    @Override
    public List<Product> getBags() { throw new UnsupportedOperationException(); }

    @Override
    public String getStoreId() { throw new UnsupportedOperationException(); }

    @Override
    public String getSessionId() { throw new UnsupportedOperationException(); }
  }
}
