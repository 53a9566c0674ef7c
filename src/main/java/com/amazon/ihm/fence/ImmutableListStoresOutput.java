package com.amazon.ihm.fence;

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

@SuppressFBWarnings
public final class ImmutableListStoresOutput implements ListStoresOutput {
  private final String version;
  private final ImmutableList<StoreGroup> storeGroups;
  private final ImmutableList<Store> stores;

  private ImmutableListStoresOutput(
      String version,
      ImmutableList<StoreGroup> storeGroups,
      ImmutableList<Store> stores) {
    this.version = version;
    this.storeGroups = storeGroups;
    this.stores = stores;
  }

  /**
   * @return The value of the {@code version} attribute
   */
  @Override
  @JsonProperty("version")
  public String getVersion() {
    return version;
  }

  /**
   * @return The value of the {@code storeGroups} attribute
   */
  @Override
  @JsonProperty("storeGroups")
  public ImmutableList<StoreGroup> getStoreGroups() {
    return storeGroups;
  }

  /**
   * @return The value of the {@code stores} attribute
   */
  @Override
  @JsonProperty("stores")
  public ImmutableList<Store> getStores() {
    return stores;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link ListStoresOutput#getVersion() version} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for version
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableListStoresOutput withVersion(String value) {
    // version is never null in an instance, because build() requires it and this method rejects
    // null. A null argument fails equals and then throws NullPointerException from checkNotNull.
    if (this.version.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "version");
    return new ImmutableListStoresOutput(newValue, this.storeGroups, this.stores);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link ListStoresOutput#getStoreGroups() storeGroups}.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableListStoresOutput withStoreGroups(StoreGroup... elements) {
    // A null array sets storeGroups to null rather than to an empty list. A non-null array is
    // always copied, even if its contents match.
    if (elements == null) return new ImmutableListStoresOutput(this.version, null, this.stores);
    ImmutableList<StoreGroup> newValue = elements == null ? null : ImmutableList.copyOf(elements);
    return new ImmutableListStoresOutput(this.version, newValue, this.stores);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link ListStoresOutput#getStoreGroups() storeGroups}.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param elements An iterable of storeGroups elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableListStoresOutput withStoreGroups(Iterable<? extends StoreGroup> elements) {
    // Only the identical list object short-circuits; an equal but distinct iterable is still
    // copied into a new instance. A null iterable sets the list to null.
    if (this.storeGroups == elements) return this;
    ImmutableList<StoreGroup> newValue = elements == null ? null : ImmutableList.copyOf(elements);
    return new ImmutableListStoresOutput(this.version, newValue, this.stores);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link ListStoresOutput#getStores() stores}.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableListStoresOutput withStores(Store... elements) {
    // A null array sets stores to null rather than to an empty list.
    if (elements == null) return new ImmutableListStoresOutput(this.version, this.storeGroups, null);
    ImmutableList<Store> newValue = elements == null ? null : ImmutableList.copyOf(elements);
    return new ImmutableListStoresOutput(this.version, this.storeGroups, newValue);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link ListStoresOutput#getStores() stores}.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param elements An iterable of stores elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableListStoresOutput withStores(Iterable<? extends Store> elements) {
    // Only the identical list object short-circuits, and a null iterable sets stores to null.
    if (this.stores == elements) return this;
    ImmutableList<Store> newValue = elements == null ? null : ImmutableList.copyOf(elements);
    return new ImmutableListStoresOutput(this.version, this.storeGroups, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableListStoresOutput} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableListStoresOutput
        && equalTo((ImmutableListStoresOutput) another);
  }

  private boolean equalTo(ImmutableListStoresOutput another) {
    // version is compared directly for the same reason, while the lists may be null and go through
    // Objects.equal.
    return version.equals(another.version)
        && Objects.equal(storeGroups, another.storeGroups)
        && Objects.equal(stores, another.stores);
  }

  /**
   * Computes a hash code from attributes: {@code version}, {@code storeGroups}, {@code stores}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    // version is hashed without a null guard because it is never null. Each step computes h = h *
    // 33 + attribute hash, and null lists contribute 0.
    h += (h << 5) + version.hashCode();
    h += (h << 5) + Objects.hashCode(storeGroups);
    h += (h << 5) + Objects.hashCode(stores);
    return h;
  }

  /**
   * Prints the immutable value {@code ListStoresOutput} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("ListStoresOutput")
        .omitNullValues()
        .add("version", version)
        .add("storeGroups", storeGroups)
        .add("stores", stores)
        .toString();
  }

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableListStoresOutput fromJson(Json json) {
    ImmutableListStoresOutput.Builder builder = ImmutableListStoresOutput.builder();
    // If the JSON has no version, the required bit stays set and build() throws
    // IllegalStateException. Absent or null lists stay null in the result.
    if (json.version != null) {
      builder.version(json.version);
    }
    if (json.storeGroups != null) {
      builder.addAllStoreGroups(json.storeGroups);
    }
    if (json.stores != null) {
      builder.addAllStores(json.stores);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link ListStoresOutput} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable ListStoresOutput instance
   */
  public static ImmutableListStoresOutput copyOf(ListStoresOutput instance) {
    if (instance instanceof ImmutableListStoresOutput) {
      return (ImmutableListStoresOutput) instance;
    }
    return ImmutableListStoresOutput.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableListStoresOutput ImmutableListStoresOutput}.
   * <pre>
   * ImmutableListStoresOutput.builder()
   *    .version(String) // required {@link ListStoresOutput#getVersion() version}
   *    .addStoreGroups|addAllStoreGroups(com.amazon.ihm.fence.StoreGroup) // {@link ListStoresOutput#getStoreGroups() storeGroups} elements
   *    .addStores|addAllStores(com.amazon.ihm.fence.Store) // {@link ListStoresOutput#getStores() stores} elements
   *    .build();
   * </pre>
   * @return A new ImmutableListStoresOutput builder
   */
  public static ImmutableListStoresOutput.Builder builder() {
    return new ImmutableListStoresOutput.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableListStoresOutput ImmutableListStoresOutput}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_VERSION = 0x1L;
    /**
     * A set bit means a required attribute has not been given yet. The version bit starts set,
     * version() clears it, and build() throws while any bit remains.
     */
    private long initBits = 0x1L;

    private String version;
    /**
     * Null means no element was ever added or the list was reset. build() then stores a null list
     * rather than an empty one, so the getters can return null.
     */
    private ImmutableList.Builder<StoreGroup> storeGroups = null;
    private ImmutableList.Builder<Store> stores = null;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code ListStoresOutput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableListStoresOutput.Builder from(ListStoresOutput instance) {
      Preconditions.checkNotNull(instance, "instance");
      // Throws NullPointerException if the source's version is null. List elements are appended,
      // so calling from twice on one builder doubles each list.
      version(instance.getVersion());
      List<StoreGroup> storeGroupsValue = instance.getStoreGroups();
      if (storeGroupsValue != null) {
        addAllStoreGroups(storeGroupsValue);
      }
      List<Store> storesValue = instance.getStores();
      if (storesValue != null) {
        addAllStores(storesValue);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link ListStoresOutput#getVersion() version} attribute.
     * @param version The value for version 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("version")
    public final ImmutableListStoresOutput.Builder version(String version) {
      this.version = Preconditions.checkNotNull(version, "version");
      initBits &= ~INIT_BIT_VERSION;
      return this;
    }

    /**
     * Adds one element to {@link ListStoresOutput#getStoreGroups() storeGroups} list.
     * @param element A storeGroups element
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableListStoresOutput.Builder addStoreGroups(StoreGroup element) {
      if (this.storeGroups == null) {
        this.storeGroups = ImmutableList.builder();
      }
      // ImmutableList.Builder rejects a null element with NullPointerException.
      this.storeGroups.add(element);
      return this;
    }

    /**
     * Adds elements to {@link ListStoresOutput#getStoreGroups() storeGroups} list.
     * @param elements An array of storeGroups elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableListStoresOutput.Builder addStoreGroups(StoreGroup... elements) {
      if (this.storeGroups == null) {
        this.storeGroups = ImmutableList.builder();
      }
      this.storeGroups.add(elements);
      return this;
    }

    /**
     * Sets or replaces all elements for {@link ListStoresOutput#getStoreGroups() storeGroups} list.
     * @param elements An iterable of storeGroups elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("storeGroups")
    public final ImmutableListStoresOutput.Builder storeGroups(Iterable<? extends StoreGroup> elements) {
      if (elements == null) {
        this.storeGroups = null;
        return this;
      }
      // A fresh list builder discards every element added so far. Passing null instead returns the
      // list to its unset state, which builds as null.
      this.storeGroups = ImmutableList.builder();
      return addAllStoreGroups(elements);
    }

    /**
     * Adds elements to {@link ListStoresOutput#getStoreGroups() storeGroups} list.
     * @param elements An iterable of storeGroups elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableListStoresOutput.Builder addAllStoreGroups(Iterable<? extends StoreGroup> elements) {
      // A null iterable is rejected here, whereas storeGroups(null) clears the list.
      Preconditions.checkNotNull(elements, "storeGroups element");
      if (this.storeGroups == null) {
        this.storeGroups = ImmutableList.builder();
      }
      this.storeGroups.addAll(elements);
      return this;
    }

    /**
     * Adds one element to {@link ListStoresOutput#getStores() stores} list.
     * @param element A stores element
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableListStoresOutput.Builder addStores(Store element) {
      if (this.stores == null) {
        this.stores = ImmutableList.builder();
      }
      this.stores.add(element);
      return this;
    }

    /**
     * Adds elements to {@link ListStoresOutput#getStores() stores} list.
     * @param elements An array of stores elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableListStoresOutput.Builder addStores(Store... elements) {
      if (this.stores == null) {
        this.stores = ImmutableList.builder();
      }
      this.stores.add(elements);
      return this;
    }

    /**
     * Sets or replaces all elements for {@link ListStoresOutput#getStores() stores} list.
     * @param elements An iterable of stores elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("stores")
    public final ImmutableListStoresOutput.Builder stores(Iterable<? extends Store> elements) {
      if (elements == null) {
        this.stores = null;
        return this;
      }
      // A fresh list builder discards every stored element, and null returns the list to its unset
      // state.
      this.stores = ImmutableList.builder();
      return addAllStores(elements);
    }

    /**
     * Adds elements to {@link ListStoresOutput#getStores() stores} list.
     * @param elements An iterable of stores elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableListStoresOutput.Builder addAllStores(Iterable<? extends Store> elements) {
      // A null iterable is rejected here, whereas stores(null) clears the list.
      Preconditions.checkNotNull(elements, "stores element");
      if (this.stores == null) {
        this.stores = ImmutableList.builder();
      }
      this.stores.addAll(elements);
      return this;
    }

    /**
     * Builds a new {@link ImmutableListStoresOutput ImmutableListStoresOutput}.
     * @return An immutable instance of ListStoresOutput
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableListStoresOutput build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableListStoresOutput(
          version,
          storeGroups == null ? null : storeGroups.build(),
          stores == null ? null : stores.build());
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      // Names each required attribute whose bit is still set, e.g. "... not set [version]".
      if ((initBits & INIT_BIT_VERSION) != 0) attributes.add("version");
      return "Cannot build ListStoresOutput, some of required attributes are not set " + attributes;
    }
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em> binding
   */
  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  static final class Json implements ListStoresOutput {
    String version;
    /**
     * fieldVisibility NONE keeps Jackson from binding these fields itself; only the annotated
     * setters fill them. The lists stay null unless the JSON contains them.
     */
    List<StoreGroup> storeGroups = null;
    List<Store> stores = null;

    @JsonProperty("version")
    public void setVersion(String version) {
      this.version = version;
    }

    @JsonProperty("storeGroups")
    public void setStoreGroups(List<StoreGroup> storeGroups) {
      this.storeGroups = storeGroups;
    }

    @JsonProperty("stores")
    public void setStores(List<Store> stores) {
      this.stores = stores;
    }

    /**
     * fromJson reads the fields directly, and reading through the interface throws.
     */
    @Override
    public String getVersion() { throw new UnsupportedOperationException(); }
    @Override
    public List<StoreGroup> getStoreGroups() { throw new UnsupportedOperationException(); }
    @Override
    public List<Store> getStores() { throw new UnsupportedOperationException(); }  }
}
