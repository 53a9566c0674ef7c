package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Booleans;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link Store}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableStore.builder()}.
 */
@SuppressFBWarnings
public final class ImmutableStore implements Store {
  private final String name;
  private final String id;
  private final StoreAddress address;
  private final ImmutableList<String> defaultHours;
  private final boolean isRestrictedAccess;
  private final Optional<StoreBrand> storeBrand;

  /**
   * Performs no checks, so every caller must pass non-null values; the builder and the
   * with-methods are the only callers, and both reject a null name, id or address first.
   */
  private ImmutableStore(
      String name,
      String id,
      StoreAddress address,
      ImmutableList<String> defaultHours,
      boolean isRestrictedAccess,
      Optional<StoreBrand> storeBrand) {
    this.name = name;
    this.id = id;
    this.address = address;
    this.defaultHours = defaultHours;
    this.isRestrictedAccess = isRestrictedAccess;
    this.storeBrand = storeBrand;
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
   * @return The value of the {@code id} attribute
   */
  @JsonProperty("storeId")
  @Override
  public String getId() {
    return id;
  }

  /**
   * @return The value of the {@code address} attribute
   */
  @JsonProperty("address")
  @Override
  public StoreAddress getAddress() {
    return address;
  }

  /**
   * @return The value of the {@code defaultHours} attribute
   */
  @JsonProperty("defaultHours")
  @Override
  public ImmutableList<String> getDefaultHours() {
    return defaultHours;
  }

  /**
   * @return The value of the {@code isRestrictedAccess} attribute
   */
  @JsonProperty("restrictedAccess")
  @Override
  public boolean isRestrictedAccess() {
    return isRestrictedAccess;
  }

  /**
   * @return The value of the {@code storeBrand} attribute
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty("storeBrand")
  @Override
  public Optional<StoreBrand> getStoreBrand() {
    return storeBrand;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Store#getName() name} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for name
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStore withName(String value) {
    // A null value fails this equals test and still reaches the null check below, so
    // withName(null) throws NullPointerException instead of returning this.
    if (this.name.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "name");
    return new ImmutableStore(newValue, this.id, this.address, this.defaultHours, this.isRestrictedAccess, this.storeBrand);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Store#getId() id} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for id
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStore withId(String value) {
    if (this.id.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "id");
    return new ImmutableStore(this.name, newValue, this.address, this.defaultHours, this.isRestrictedAccess, this.storeBrand);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Store#getAddress() address} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for address
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStore withAddress(StoreAddress value) {
    // This compares references only, so an equal but distinct address still produces a new copy.
    if (this.address == value) return this;
    StoreAddress newValue = Preconditions.checkNotNull(value, "address");
    return new ImmutableStore(this.name, this.id, newValue, this.defaultHours, this.isRestrictedAccess, this.storeBrand);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link Store#getDefaultHours() defaultHours}.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableStore withDefaultHours(String... elements) {
    // This overload has no identity shortcut and always returns a new instance.
    // ImmutableList.copyOf throws NullPointerException on a null element.
    ImmutableList<String> newValue = ImmutableList.copyOf(elements);
    return new ImmutableStore(this.name, this.id, this.address, newValue, this.isRestrictedAccess, this.storeBrand);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link Store#getDefaultHours() defaultHours}.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param elements An iterable of defaultHours elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableStore withDefaultHours(Iterable<String> elements) {
    // This returns this only for the very same list object, such as the result of
    // getDefaultHours(); an equal list from elsewhere is still copied.
    if (this.defaultHours == elements) return this;
    ImmutableList<String> newValue = ImmutableList.copyOf(elements);
    return new ImmutableStore(this.name, this.id, this.address, newValue, this.isRestrictedAccess, this.storeBrand);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link Store#isRestrictedAccess() isRestrictedAccess} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for isRestrictedAccess
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStore withIsRestrictedAccess(boolean value) {
    if (this.isRestrictedAccess == value) return this;
    return new ImmutableStore(this.name, this.id, this.address, this.defaultHours, value, this.storeBrand);
  }

  /**
   * Copy the current immutable object by setting a present value for the optional {@link Store#getStoreBrand() storeBrand} attribute.
   * @param value The value for storeBrand
   * @return A modified copy of {@code this} object
   */
  public final ImmutableStore withStoreBrand(StoreBrand value) {
    // Optional.of runs before the comparison, so a null value throws NullPointerException even
    // when a brand is already present.
    Optional<StoreBrand> newValue = Optional.of(value);
    if (this.storeBrand.isPresent() && this.storeBrand.get() == value) return this;
    return new ImmutableStore(this.name, this.id, this.address, this.defaultHours, this.isRestrictedAccess, newValue);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link Store#getStoreBrand() storeBrand} attribute.
   * A shallow reference equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for storeBrand
   * @return A modified copy of {@code this} object
   */
  public final ImmutableStore withStoreBrand(Optional<? extends StoreBrand> optional) {
    // The unchecked cast only widens the element type for reading; Optional offers no way to store
    // a value through it. A null optional throws NullPointerException at the first isPresent call
    // that reaches it.
    Optional<StoreBrand> value = (Optional<StoreBrand>) optional;
    if (!this.storeBrand.isPresent() && !value.isPresent()) return this;
    if (this.storeBrand.isPresent() && value.isPresent() && this.storeBrand.get() == value.get()) return this;
    return new ImmutableStore(this.name, this.id, this.address, this.defaultHours, this.isRestrictedAccess, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableStore} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableStore
        && equalTo((ImmutableStore) another);
  }

  /**
   * This dereferences fields without null checks; name, id and address are never null because
   * every construction path rejects null for them.
   */
  private boolean equalTo(ImmutableStore another) {
    return name.equals(another.name)
        && id.equals(another.id)
        && address.equals(another.address)
        && defaultHours.equals(another.defaultHours)
        && isRestrictedAccess == another.isRestrictedAccess
        && storeBrand.equals(another.storeBrand);
  }

  /**
   * Computes a hash code from attributes: {@code name}, {@code id}, {@code address}, {@code defaultHours}, {@code isRestrictedAccess}, {@code storeBrand}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step computes h = 33 * h + fieldHash, with silent int overflow. After the first field,
    // h = 5381 * 33 + name.hashCode() = 177573 + name.hashCode(). The fields must stay the same as
    // those compared in equalTo, or equal instances could hash differently.
    int h = 5381;
    h += (h << 5) + name.hashCode();
    h += (h << 5) + id.hashCode();
    h += (h << 5) + address.hashCode();
    h += (h << 5) + defaultHours.hashCode();
    h += (h << 5) + Booleans.hashCode(isRestrictedAccess);
    h += (h << 5) + storeBrand.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code Store} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // storeBrand.orNull() turns an absent brand into null, so omitNullValues drops it from the
    // output entirely.
    return MoreObjects.toStringHelper("Store")
        .omitNullValues()
        .add("name", name)
        .add("id", id)
        .add("address", address)
        .add("defaultHours", defaultHours)
        .add("isRestrictedAccess", isRestrictedAccess)
        .add("storeBrand", storeBrand.orNull())
        .toString();
  }

  /**
   * In DELEGATING mode Jackson first binds the whole JSON object into Json, then passes it here.
   * Null checks leave missing keys unset in the builder, so a missing required key fails in
   * build() with IllegalStateException naming it.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableStore fromJson(Json json) {
    Builder builder = ImmutableStore.builder();
    if (json.name != null) {
      builder.name(json.name);
    }
    if (json.id != null) {
      builder.id(json.id);
    }
    if (json.address != null) {
      builder.address(json.address);
    }
    // A JSON null for defaultHours leaves the field null and is skipped, which yields an empty
    // list; a null element inside the list makes the builder throw NullPointerException.
    if (json.defaultHours != null) {
      builder.addAllDefaultHours(json.defaultHours);
    }
    // A primitive boolean cannot show absence, so the flag separates a missing "restrictedAccess"
    // key from an explicit false. Without it, a missing key would build with false instead of
    // failing as required.
    if (json.isRestrictedAccessIsSet) {
      builder.isRestrictedAccess(json.isRestrictedAccess);
    }
    if (json.storeBrand != null) {
      builder.storeBrand(json.storeBrand);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link Store} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable Store instance
   */
  public static ImmutableStore copyOf(Store instance) {
    // Returns the same instance, not a copy; this needs no copy because every field is final and
    // holds immutable or reference-shared values.
    if (instance instanceof ImmutableStore) {
      return (ImmutableStore) instance;
    }
    return ImmutableStore.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableStore ImmutableStore}.
   * <pre>
   * ImmutableStore.builder()
   *    .name(String) // required {@link Store#getName() name}
   *    .id(String) // required {@link Store#getId() id}
   *    .address(com.amazon.ihm.fence.StoreAddress) // required {@link Store#getAddress() address}
   *    .addDefaultHours|addAllDefaultHours(String) // {@link Store#getDefaultHours() defaultHours} elements
   *    .isRestrictedAccess(boolean) // required {@link Store#isRestrictedAccess() isRestrictedAccess}
   *    .storeBrand(com.amazon.ihm.fence.StoreBrand) // optional {@link Store#getStoreBrand() storeBrand}
   *    .build();
   * </pre>
   * @return A new ImmutableStore builder
   */
  public static ImmutableStore.Builder builder() {
    return new ImmutableStore.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableStore ImmutableStore}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_NAME = 0x1L;
    private static final long INIT_BIT_ID = 0x2L;
    private static final long INIT_BIT_ADDRESS = 0x4L;
    private static final long INIT_BIT_IS_RESTRICTED_ACCESS = 0x8L;
    /**
     * One bit per required attribute, 0x1 | 0x2 | 0x4 | 0x8 = 0xf. Each setter clears its bit, and
     * build() requires all of them cleared. defaultHours and storeBrand have no bit, so they may
     * stay unset.
     */
    private long initBits = 0xfL;

    private String name;
    private String id;
    private StoreAddress address;
    private ImmutableList.Builder<String> defaultHours = ImmutableList.builder();
    private boolean isRestrictedAccess;
    private Optional<StoreBrand> storeBrand = Optional.absent();

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code Store} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(Store instance) {
      // This merges into the builder rather than resetting it: defaultHours are appended to any
      // already added, so calling from twice duplicates the hours.
      Preconditions.checkNotNull(instance, "instance");
      name(instance.getName());
      id(instance.getId());
      address(instance.getAddress());
      addAllDefaultHours(instance.getDefaultHours());
      isRestrictedAccess(instance.isRestrictedAccess());
      Optional<StoreBrand> storeBrandOptional = instance.getStoreBrand();
      // An absent brand is not copied, so a brand set on this builder earlier is kept rather than
      // cleared.
      if (storeBrandOptional.isPresent()) {
        storeBrand(storeBrandOptional);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link Store#getName() name} attribute.
     * @param name The value for name 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("name")
    public final Builder name(String name) {
      // Setting a required attribute again overwrites the value; the bit is already clear, so
      // nothing else changes.
      this.name = Preconditions.checkNotNull(name, "name");
      initBits &= ~INIT_BIT_NAME;
      return this;
    }

    /**
     * Initializes the value for the {@link Store#getId() id} attribute.
     * @param id The value for id 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("storeId")
    public final Builder id(String id) {
      this.id = Preconditions.checkNotNull(id, "id");
      initBits &= ~INIT_BIT_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link Store#getAddress() address} attribute.
     * @param address The value for address 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("address")
    public final Builder address(StoreAddress address) {
      this.address = Preconditions.checkNotNull(address, "address");
      initBits &= ~INIT_BIT_ADDRESS;
      return this;
    }

    /**
     * Adds one element to {@link Store#getDefaultHours() defaultHours} list.
     * @param element A defaultHours element
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addDefaultHours(String element) {
      // ImmutableList.Builder rejects a null element with NullPointerException.
      this.defaultHours.add(element);
      return this;
    }

    /**
     * Adds elements to {@link Store#getDefaultHours() defaultHours} list.
     * @param elements An array of defaultHours elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addDefaultHours(String... elements) {
      this.defaultHours.add(elements);
      return this;
    }


    /**
     * Sets or replaces all elements for {@link Store#getDefaultHours() defaultHours} list.
     * @param elements An iterable of defaultHours elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("defaultHours")
    public final Builder defaultHours(Iterable<String> elements) {
      // A fresh list builder discards earlier elements, so this replaces the list, unlike
      // addAllDefaultHours, which appends. Jackson binds "defaultHours" through this method.
      this.defaultHours = ImmutableList.builder();
      return addAllDefaultHours(elements);
    }

    /**
     * Adds elements to {@link Store#getDefaultHours() defaultHours} list.
     * @param elements An iterable of defaultHours elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addAllDefaultHours(Iterable<String> elements) {
      this.defaultHours.addAll(elements);
      return this;
    }

    /**
     * Initializes the value for the {@link Store#isRestrictedAccess() isRestrictedAccess} attribute.
     * @param isRestrictedAccess The value for isRestrictedAccess 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("restrictedAccess")
    public final Builder isRestrictedAccess(boolean isRestrictedAccess) {
      this.isRestrictedAccess = isRestrictedAccess;
      initBits &= ~INIT_BIT_IS_RESTRICTED_ACCESS;
      return this;
    }

    /**
     * Initializes the optional value {@link Store#getStoreBrand() storeBrand} to storeBrand.
     * @param storeBrand The value for storeBrand
     * @return {@code this} builder for chained invocation
     */
    public final Builder storeBrand(StoreBrand storeBrand) {
      this.storeBrand = Optional.of(storeBrand);
      return this;
    }

    /**
     * Initializes the optional value {@link Store#getStoreBrand() storeBrand} to storeBrand.
     * @param storeBrand The value for storeBrand
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("storeBrand")
    public final Builder storeBrand(Optional<? extends StoreBrand> storeBrand) {
      this.storeBrand = (Optional<StoreBrand>) storeBrand;
      return this;
    }

    /**
     * Builds a new {@link ImmutableStore ImmutableStore}.
     * @return An immutable instance of Store
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableStore build() {
      // Example: with only name set, initBits is 0xe, and the message lists [id, address,
      // isRestrictedAccess].
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      // defaultHours.build() takes a snapshot, so later additions to this builder do not affect
      // instances already built.
      return new ImmutableStore(
          name,
          id,
          address,
          defaultHours.build(),
          isRestrictedAccess,
          storeBrand);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
      if ((initBits & INIT_BIT_ID) != 0) attributes.add("id");
      if ((initBits & INIT_BIT_ADDRESS) != 0) attributes.add("address");
      if ((initBits & INIT_BIT_IS_RESTRICTED_ACCESS) != 0) attributes.add("isRestrictedAccess");
      return "Cannot build Store, some of required attributes are not set " + attributes;
    }
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, use {@link ImmutableStore} if needed.
   */
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements Store {
    String name;
    String id;
    StoreAddress address;
    /**
     * Defaults to an empty list, so a missing "defaultHours" key yields an empty list rather than
     * null.
     */
    List<String> defaultHours = ImmutableList.of();
    boolean isRestrictedAccess;
    /**
     * Set only by setIsRestrictedAccess, so it stays false when the key is missing from the JSON.
     */
    boolean isRestrictedAccessIsSet;
    Optional<StoreBrand> storeBrand = Optional.absent();

    Json() {
    }
    @JsonProperty("name")
    public void setName(String name) {
      this.name = name;
    }

    @JsonProperty("storeId")
    public void setId(String id) {
      this.id = id;
    }

    @JsonProperty("address")
    public void setAddress(StoreAddress address) {
      this.address = address;
    }

    @JsonProperty("defaultHours")
    public void setDefaultHours(List<String> defaultHours) {
      this.defaultHours = defaultHours;
    }

    @JsonProperty("restrictedAccess")
    public void setIsRestrictedAccess(boolean isRestrictedAccess) {
      this.isRestrictedAccess = isRestrictedAccess;
      this.isRestrictedAccessIsSet = true;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("storeBrand")
    public void setStoreBrand(Optional<StoreBrand> storeBrand) {
      this.storeBrand = storeBrand;
    }

    /**
     * Field visibility is NONE, so Jackson fills this type only through the annotated setters.
     * fromJson reads the fields directly, and these getters are never meant to be called; each one
     * throws.
     */
    @Override
    public String getName() { throw new UnsupportedOperationException(); }
    @Override
    public String getId() { throw new UnsupportedOperationException(); }
    @Override
    public StoreAddress getAddress() { throw new UnsupportedOperationException(); }
    @Override
    public List<String> getDefaultHours() { throw new UnsupportedOperationException(); }
    @Override
    public boolean isRestrictedAccess() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<StoreBrand> getStoreBrand() { throw new UnsupportedOperationException(); }
  }
}
