package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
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
 * Use the static factory method to create immutable instances:
 * {@code ImmutableStoreGroup.copyOf()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
public final class ImmutableStoreGroup implements StoreGroup {
  /**
   * Both fields are non-null in every instance, because the builder requires name and always
   * builds storeIds. equals and hashCode therefore dereference them directly.
   */
  private final String name;
  private final ImmutableList<String> storeIds;

  private ImmutableStoreGroup(
      String name,
      ImmutableList<String> storeIds) {
    this.name = name;
    this.storeIds = storeIds;
  }

  /**
   * @return The value of the {@code name} attribute
   */
  @JsonProperty("name")
  @Override
  public String getName() {
    return name;
  }

  /**
   * @return The value of the {@code storeIds} attribute
   */
  @JsonProperty("storeIds")
  @Override
  public ImmutableList<String> getStoreIds() {
    return storeIds;
  }

  /**
   * Copy current immutable object changing {@link StoreGroup#getName() name} value to a new one
   * and returns resulting immutable instance.
   * An equals check is used to prevent copying of the same value.
   * @param value A new value for name (can not be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStoreGroup withName(String value) {
    // equals(null) is false, so a null name falls through to checkNotNull and throws
    // NullPointerException.
    if (this.name.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "name");
    return new ImmutableStoreGroup(newValue, this.storeIds);
  }

  /**
   * Copy current immutable object with elements that replace the content of {@link StoreGroup#getStoreIds() storeIds}.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableStoreGroup withStoreIds(String... elements) {
    // Unlike the Iterable overload, this never returns this; every call makes a new instance.
    // ImmutableList.copyOf throws NullPointerException for a null array or a null element, and it
    // keeps order and duplicates.
    ImmutableList<String> newValue = ImmutableList.copyOf(elements);
    return new ImmutableStoreGroup(this.name, newValue);
  }

  /**
   * Copy current immutable object changing {@link StoreGroup#getStoreIds() storeIds} value to a new one
   * and returns resulting immutable instance.
   * A shallow reference equality check is used to prevent copying of the same value.
   * @param value A new value for storeIds (can not be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStoreGroup withStoreIds(Iterable<String> value) {
    // Only the identical list reference returns this; an equal but distinct iterable still
    // produces a new instance.
    if (this.storeIds == value) return this;
    ImmutableList<String> newValue = ImmutableList.copyOf(value);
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

  /**
   * This uses the same two attributes as hashCode; list equality depends on element order.
   */
  private boolean equalTo(ImmutableStoreGroup another) {
    return name.equals(another.name)
        && storeIds.equals(another.storeIds);
  }

  /**
   * Computes a hash code from attributes: {@code name}, {@code storeIds}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step computes h = 33 * h + field hash, starting from 5381. After name, h is 177573 +
    // name.hashCode(), and int overflow wraps.
    int h = 5381;
    h += (h << 5) + name.hashCode();
    h += (h << 5) + storeIds.hashCode();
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
        .add("storeIds", storeIds)
        .toString();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements StoreGroup {
    String name;
    /**
     * An absent JSON property leaves this empty list. An explicit JSON null is skipped in
     * fromJson, so both cases yield an empty storeIds.
     */
    List<String> storeIds = ImmutableList.of();
    @JsonProperty("name")
    public void setName(String name) {
      this.name = name;
    }
    @JsonProperty("storeIds")
    public void setStoreIds(List<String> storeIds) {
      this.storeIds = storeIds;
    }
    /**
     * Jackson only writes this holder, and its accessors throw. It must not be passed to copyOf or
     * Builder.from.
     */
    @Override
    public String getName() { throw new UnsupportedOperationException(); }
    @Override
    public List<String> getStoreIds() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableStoreGroup fromJson(Json json) {
    // A missing name keeps INIT_BIT_NAME set, so build throws IllegalStateException; storeIds is
    // optional.
    ImmutableStoreGroup.Builder builder = ImmutableStoreGroup.builder();
    if (json.name != null) {
      builder.name(json.name);
    }
    if (json.storeIds != null) {
      builder.addAllStoreIds(json.storeIds);
    }
    return builder.build();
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
    /**
     * Only name is required; storeIds has no bit and defaults to an empty list.
     */
    private static final long INIT_BIT_NAME = 0x1L;
    private long initBits = 0x1L;

    private String name;
    private ImmutableList.Builder<String> storeIds = ImmutableList.builder();

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code StoreGroup} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(StoreGroup instance) {
      Preconditions.checkNotNull(instance, "instance");
      name(instance.getName());
      // Elements are appended to any already added, so from does not replace earlier storeIds;
      // storeIds(...) replaces them.
      addAllStoreIds(instance.getStoreIds());
      return this;
    }

    /**
     * Initializes the value for the {@link StoreGroup#getName() name} attribute.
     * @param name The value for name 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("name")
    public final Builder name(String name) {
      this.name = Preconditions.checkNotNull(name, "name");
      initBits &= ~INIT_BIT_NAME;
      return this;
    }

    /**
     * Adds one element to {@link StoreGroup#getStoreIds() storeIds} list.
     * @param element A storeIds element
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addStoreIds(String element) {
      // ImmutableList.Builder throws NullPointerException on a null element; duplicates are kept.
      this.storeIds.add(element);
      return this;
    }

    /**
     * Adds elements to {@link StoreGroup#getStoreIds() storeIds} list.
     * @param elements An array of storeIds elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addStoreIds(String... elements) {
      this.storeIds.add(elements);
      return this;
    }


    /**
     * Sets or replaces all elements for {@link StoreGroup#getStoreIds() storeIds} list.
     * @param elements An iterable of storeIds elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("storeIds")
    public final Builder storeIds(Iterable<String> elements) {
      // A fresh list builder drops earlier elements, which makes this a replace rather than an
      // append.
      this.storeIds = ImmutableList.builder();
      return addAllStoreIds(elements);
    }

    /**
     * Adds elements to {@link StoreGroup#getStoreIds() storeIds} list.
     * @param elements An iterable of storeIds elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addAllStoreIds(Iterable<String> elements) {
      this.storeIds.addAll(elements);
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
      return new ImmutableStoreGroup(name, storeIds.build());
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
      return "Cannot build StoreGroup, some of required attributes are not set " + attributes;
    }
  }
}
