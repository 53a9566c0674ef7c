package com.amazon.ihm.richard.stores;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link StoreDetailFragment.StoreDetailFragmentInput}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableStoreDetailFragmentInput.builder()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
public final class ImmutableStoreDetailFragmentInput
    implements StoreDetailFragment.StoreDetailFragmentInput {
  private final String storeId;
  private final String refMarker;

  private ImmutableStoreDetailFragmentInput(String storeId, String refMarker) {
    this.storeId = storeId;
    this.refMarker = refMarker;
  }

  /**
   * @return The value of the {@code storeId} attribute
   */
  @Override
  public String getStoreId() {
    return storeId;
  }

  /**
   * @return The value of the {@code refMarker} attribute
   */
  @Override
  public String getRefMarker() {
    return refMarker;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link StoreDetailFragment.StoreDetailFragmentInput#getStoreId() storeId} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for storeId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStoreDetailFragmentInput withStoreId(String value) {
    String newValue = Preconditions.checkNotNull(value, "storeId");
    if (this.storeId.equals(newValue)) return this;
    return new ImmutableStoreDetailFragmentInput(newValue, this.refMarker);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link StoreDetailFragment.StoreDetailFragmentInput#getRefMarker() refMarker} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for refMarker
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStoreDetailFragmentInput withRefMarker(String value) {
    String newValue = Preconditions.checkNotNull(value, "refMarker");
    if (this.refMarker.equals(newValue)) return this;
    return new ImmutableStoreDetailFragmentInput(this.storeId, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableStoreDetailFragmentInput} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableStoreDetailFragmentInput
        && equalTo((ImmutableStoreDetailFragmentInput) another);
  }

  private boolean equalTo(ImmutableStoreDetailFragmentInput another) {
    return storeId.equals(another.storeId)
        && refMarker.equals(another.refMarker);
  }

  /**
   * Computes a hash code from attributes: {@code storeId}, {@code refMarker}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + storeId.hashCode();
    h += (h << 5) + refMarker.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code StoreDetailFragmentInput} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("StoreDetailFragmentInput")
        .omitNullValues()
        .add("storeId", storeId)
        .add("refMarker", refMarker)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link StoreDetailFragment.StoreDetailFragmentInput} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable StoreDetailFragmentInput instance
   */
  public static ImmutableStoreDetailFragmentInput copyOf(StoreDetailFragment.StoreDetailFragmentInput instance) {
    if (instance instanceof ImmutableStoreDetailFragmentInput) {
      return (ImmutableStoreDetailFragmentInput) instance;
    }
    return ImmutableStoreDetailFragmentInput.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableStoreDetailFragmentInput ImmutableStoreDetailFragmentInput}.
   * <pre>
   * ImmutableStoreDetailFragmentInput.builder()
   *    .storeId(String) // required {@link StoreDetailFragment.StoreDetailFragmentInput#getStoreId() storeId}
   *    .refMarker(String) // required {@link StoreDetailFragment.StoreDetailFragmentInput#getRefMarker() refMarker}
   *    .build();
   * </pre>
   * @return A new ImmutableStoreDetailFragmentInput builder
   */
  public static ImmutableStoreDetailFragmentInput.Builder builder() {
    return new ImmutableStoreDetailFragmentInput.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableStoreDetailFragmentInput ImmutableStoreDetailFragmentInput}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_STORE_ID = 0x1L;
    private static final long INIT_BIT_REF_MARKER = 0x2L;
    private long initBits = 0x3L;

    private String storeId;
    private String refMarker;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code StoreDetailFragmentInput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(StoreDetailFragment.StoreDetailFragmentInput instance) {
      Preconditions.checkNotNull(instance, "instance");
      storeId(instance.getStoreId());
      refMarker(instance.getRefMarker());
      return this;
    }

    /**
     * Initializes the value for the {@link StoreDetailFragment.StoreDetailFragmentInput#getStoreId() storeId} attribute.
     * @param storeId The value for storeId
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder storeId(String storeId) {
      this.storeId = Preconditions.checkNotNull(storeId, "storeId");
      initBits &= ~INIT_BIT_STORE_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link StoreDetailFragment.StoreDetailFragmentInput#getRefMarker() refMarker} attribute.
     * @param refMarker The value for refMarker
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder refMarker(String refMarker) {
      this.refMarker = Preconditions.checkNotNull(refMarker, "refMarker");
      initBits &= ~INIT_BIT_REF_MARKER;
      return this;
    }

    /**
     * Builds a new {@link ImmutableStoreDetailFragmentInput ImmutableStoreDetailFragmentInput}.
     * @return An immutable instance of StoreDetailFragmentInput
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableStoreDetailFragmentInput build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableStoreDetailFragmentInput(storeId, refMarker);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_STORE_ID) != 0) attributes.add("storeId");
      if ((initBits & INIT_BIT_REF_MARKER) != 0) attributes.add("refMarker");
      return "Cannot build StoreDetailFragmentInput, some of required attributes are not set " + attributes;
    }
  }
}
