package com.amazon.ihm.richard.stores;

import com.amazon.ihm.fence.Store;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link StoreGroup}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableStoreGroup.builder()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
public final class ImmutableStoreGroup implements StoreGroup {
  private final String name;
  private final ImmutableList<Store> stores;

  private ImmutableStoreGroup(String name, ImmutableList<Store> stores) {
    this.name = name;
    this.stores = stores;
  }

  /**
   * Gets the name of the group.
   * @return group name.
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Gets the list of stores that are part of the group.
   * @return list of stores.
   */
  @Override
  public ImmutableList<Store> getStores() {
    return stores;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link StoreGroup#getName() name} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for name
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStoreGroup withName(String value) {
    String newValue = Preconditions.checkNotNull(value, "name");
    if (this.name.equals(newValue)) return this;
    return new ImmutableStoreGroup(newValue, this.stores);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link StoreGroup#getStores() stores}.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableStoreGroup withStores(Store... elements) {
    ImmutableList<Store> newValue = ImmutableList.copyOf(elements);
    return new ImmutableStoreGroup(this.name, newValue);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link StoreGroup#getStores() stores}.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param elements An iterable of stores elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableStoreGroup withStores(Iterable<? extends Store> elements) {
    if (this.stores == elements) return this;
    ImmutableList<Store> newValue = ImmutableList.copyOf(elements);
    return new ImmutableStoreGroup(this.name, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableStoreGroup} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableStoreGroup
        && equalTo((ImmutableStoreGroup) another);
  }

  private boolean equalTo(ImmutableStoreGroup another) {
    return name.equals(another.name)
        && stores.equals(another.stores);
  }

  /**
   * Computes a hash code from attributes: {@code name}, {@code stores}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + name.hashCode();
    h += (h << 5) + stores.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code StoreGroup} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("StoreGroup")
        .omitNullValues()
        .add("name", name)
        .add("stores", stores)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link StoreGroup} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable StoreGroup instance
   */
  public static ImmutableStoreGroup copyOf(StoreGroup instance) {
    if (instance instanceof ImmutableStoreGroup) {
      return (ImmutableStoreGroup) instance;
    }
    return ImmutableStoreGroup.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableStoreGroup ImmutableStoreGroup}.
   * <pre>
   * ImmutableStoreGroup.builder()
   *    .name(String) // required {@link StoreGroup#getName() name}
   *    .addStores|addAllStores(com.amazon.ihm.fence.Store) // {@link StoreGroup#getStores() stores} elements
   *    .build();
   * </pre>
   * @return A new ImmutableStoreGroup builder
   */
  public static ImmutableStoreGroup.Builder builder() {
    return new ImmutableStoreGroup.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableStoreGroup ImmutableStoreGroup}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_NAME = 0x1L;
    private long initBits = 0x1L;

    private String name;
    private ImmutableList.Builder<Store> stores = ImmutableList.builder();

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code StoreGroup} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(StoreGroup instance) {
      Preconditions.checkNotNull(instance, "instance");
      name(instance.getName());
      addAllStores(instance.getStores());
      return this;
    }

    /**
     * Initializes the value for the {@link StoreGroup#getName() name} attribute.
     * @param name The value for name
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder name(String name) {
      this.name = Preconditions.checkNotNull(name, "name");
      initBits &= ~INIT_BIT_NAME;
      return this;
    }

    /**
     * Adds one element to {@link StoreGroup#getStores() stores} list.
     * @param element A stores element
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addStores(Store element) {
      this.stores.add(element);
      return this;
    }

    /**
     * Adds elements to {@link StoreGroup#getStores() stores} list.
     * @param elements An array of stores elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addStores(Store... elements) {
      this.stores.add(elements);
      return this;
    }


    /**
     * Sets or replaces all elements for {@link StoreGroup#getStores() stores} list.
     * @param elements An iterable of stores elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder stores(Iterable<? extends Store> elements) {
      this.stores = ImmutableList.builder();
      return addAllStores(elements);
    }

    /**
     * Adds elements to {@link StoreGroup#getStores() stores} list.
     * @param elements An iterable of stores elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addAllStores(Iterable<? extends Store> elements) {
      this.stores.addAll(elements);
      return this;
    }

    /**
     * Builds a new {@link ImmutableStoreGroup ImmutableStoreGroup}.
     * @return An immutable instance of StoreGroup
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableStoreGroup build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableStoreGroup(name, stores.build());
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
      return "Cannot build StoreGroup, some of required attributes are not set " + attributes;
    }
  }
}
