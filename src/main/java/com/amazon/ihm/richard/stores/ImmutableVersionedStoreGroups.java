package com.amazon.ihm.richard.stores;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable value whose fields are non-null and never change after construction. Each with-method
 * returns this or a new instance, and equality compares both the list and the version.
 */
@SuppressFBWarnings
final class ImmutableVersionedStoreGroups implements StoresCacheManager.VersionedStoreGroups {
  private final ImmutableList<StoreGroup> storeGroups;
  private final String version;

  /**
   * Instances come only from the builder and the with-methods, which reject a null version and
   * null list elements, so no checks are repeated here.
   */
  private ImmutableVersionedStoreGroups(
      ImmutableList<StoreGroup> storeGroups,
      String version) {
    this.storeGroups = storeGroups;
    this.version = version;
  }

  /**
   * @return The value of the {@code storeGroups} attribute
   */
  @Override
  public ImmutableList<StoreGroup> getStoreGroups() {
    return storeGroups;
  }

  /**
   * @return The value of the {@code version} attribute
   */
  @Override
  public String version() {
    return version;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link StoresCacheManager.VersionedStoreGroups#getStoreGroups() storeGroups} attribute.
   * @param value A new value for storeGroups
   * @return A modified copy
   */
  public final ImmutableVersionedStoreGroups withStoreGroups(StoreGroup... value) {
    // ImmutableList.copyOf throws NullPointerException on a null array or any null element. The
    // array is copied, so later writes to it do not reach this instance.
    ImmutableList<StoreGroup> newValue = ImmutableList.copyOf(value);
    return new ImmutableVersionedStoreGroups(newValue, this.version);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link StoresCacheManager.VersionedStoreGroups#getStoreGroups() storeGroups} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param elements An iterable of storeGroups elements to set
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableVersionedStoreGroups withStoreGroups(Iterable<? extends StoreGroup> elements) {
    // This is a reference check only. An equal list held in a different object still produces a
    // new instance.
    if (this.storeGroups == elements) return this;
    ImmutableList<StoreGroup> newValue = ImmutableList.copyOf(elements);
    return new ImmutableVersionedStoreGroups(newValue, this.version);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link StoresCacheManager.VersionedStoreGroups#version() version} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for version
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableVersionedStoreGroups withVersion(String value) {
    // A null value fails equals and then the null check below, so it throws NullPointerException
    // instead of returning this.
    if (this.version.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "version");
    return new ImmutableVersionedStoreGroups(this.storeGroups, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableVersionedStoreGroups} that have equal attribute values.
   * @param another The reference object with which to compare.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableVersionedStoreGroups
        && equalTo((ImmutableVersionedStoreGroups) another);
  }

  private boolean equalTo(ImmutableVersionedStoreGroups another) {
    return storeGroups.equals(another.storeGroups)
        && version.equals(another.version);
  }

  /**
   * Computes a hash code from attributes: {@code storeGroups}, {@code version}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step equals h = 33 * h + x: 5381 * 33 = 177573, plus storeGroups.hashCode(), then that
    // sum times 33 plus version.hashCode(). Overflow wraps silently.
    int h = 5381;
    h += (h << 5) + storeGroups.hashCode();
    h += (h << 5) + version.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code VersionedStoreGroups} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("VersionedStoreGroups")
        .omitNullValues()
        .add("storeGroups", storeGroups)
        .add("version", version)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link StoresCacheManager.VersionedStoreGroups} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable VersionedStoreGroups instance
   */
  public static ImmutableVersionedStoreGroups copyOf(StoresCacheManager.VersionedStoreGroups instance) {
    // An instance of this class is returned as is, not copied. Any other implementation goes
    // through the builder, so a null version or list element throws NullPointerException.
    if (instance instanceof ImmutableVersionedStoreGroups) {
      return (ImmutableVersionedStoreGroups) instance;
    }
    return ImmutableVersionedStoreGroups.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableVersionedStoreGroups ImmutableVersionedStoreGroups}.
   * <pre>
   * ImmutableVersionedStoreGroups.builder()
   *    .addStoreGroups|addAllStoreGroups(com.amazon.ihm.richard.stores.StoreGroup) // {@link StoresCacheManager.VersionedStoreGroups#getStoreGroups() storeGroups} elements
   *    .version(String) // required {@link StoresCacheManager.VersionedStoreGroups#version() version}
   *    .build();
   * </pre>
   * @return A new ImmutableVersionedStoreGroups builder
   */
  public static ImmutableVersionedStoreGroups.Builder builder() {
    return new ImmutableVersionedStoreGroups.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableVersionedStoreGroups ImmutableVersionedStoreGroups}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * Each set bit marks a required attribute that has not been given yet. version() clears bit
     * 0x1, and build() refuses while any bit remains set.
     */
    private static final long INIT_BIT_VERSION = 0x1L;
    private long initBits = 0x1L;

    /**
     * ImmutableList.Builder throws NullPointerException on null elements, so a bad element fails
     * when it is added, not at build time.
     */
    private ImmutableList.Builder<StoreGroup> storeGroups = ImmutableList.builder();
    private String version;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code VersionedStoreGroups} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(StoresCacheManager.VersionedStoreGroups instance) {
      Preconditions.checkNotNull(instance, "instance");
      // Store groups are appended to any already added, while the version replaces the current
      // value.
      addAllStoreGroups(instance.getStoreGroups());
      version(instance.version());
      return this;
    }

    /**
     * Adds one element to {@link StoresCacheManager.VersionedStoreGroups#getStoreGroups() storeGroups} list.
     * @param element A storeGroups element
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addStoreGroups(StoreGroup element) {
      this.storeGroups.add(element);
      return this;
    }

    /**
     * Adds elements to {@link StoresCacheManager.VersionedStoreGroups#getStoreGroups() storeGroups} list.
     * @param elements An array of storeGroups elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addStoreGroups(StoreGroup... elements) {
      this.storeGroups.add(elements);
      return this;
    }


    /**
     * Sets or replaces all elements for {@link StoresCacheManager.VersionedStoreGroups#getStoreGroups() storeGroups} list.
     * @param elements An iterable of storeGroups elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder storeGroups(Iterable<? extends StoreGroup> elements) {
      // A fresh builder drops every element added before this call, so this replaces instead of
      // appending.
      this.storeGroups = ImmutableList.builder();
      return addAllStoreGroups(elements);
    }

    /**
     * Adds elements to {@link StoresCacheManager.VersionedStoreGroups#getStoreGroups() storeGroups} list.
     * @param elements An iterable of storeGroups elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addAllStoreGroups(Iterable<? extends StoreGroup> elements) {
      this.storeGroups.addAll(elements);
      return this;
    }

    /**
     * Initializes the value for the {@link StoresCacheManager.VersionedStoreGroups#version() version} attribute.
     * @param version The value for version 
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder version(String version) {
      this.version = Preconditions.checkNotNull(version, "version");
      initBits &= ~INIT_BIT_VERSION;
      return this;
    }

    /**
     * Builds a new {@link ImmutableVersionedStoreGroups ImmutableVersionedStoreGroups}.
     * @return An immutable instance of VersionedStoreGroups
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableVersionedStoreGroups build() {
      // Store groups may stay empty. Only a missing version fails here, with an
      // IllegalStateException whose message names it.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableVersionedStoreGroups(storeGroups.build(), version);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<String>();
      if ((initBits & INIT_BIT_VERSION) != 0) attributes.add("version");
      return "Cannot build VersionedStoreGroups, some of required attributes are not set " + attributes;
    }
  }
}
