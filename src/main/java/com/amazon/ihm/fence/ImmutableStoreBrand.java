package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Immutable implementation of {@link StoreBrand}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableStoreBrand.builder()}.
 * Use the static factory method to create immutable instances:
 * {@code ImmutableStoreBrand.copyOf()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
public final class ImmutableStoreBrand implements StoreBrand {
  /**
   * All four fields are non-null in every instance. The builder rejects null strings and missing
   * required values, and the maps are always built or copied, so equals, hashCode and toString
   * need no null guards.
   */
  private final String brandId;
  private final String brandName;
  private final ImmutableMap<String, String> mapPinImageUrls;
  private final ImmutableMap<String, String> logoImageUrls;

  /**
   * The constructor is private so that every instance comes from the builder or a with-method, and
   * both keep the non-null rule. The maps passed in are already immutable and are stored as given.
   */
  private ImmutableStoreBrand(
      String brandId,
      String brandName,
      ImmutableMap<String, String> mapPinImageUrls,
      ImmutableMap<String, String> logoImageUrls) {
    this.brandId = brandId;
    this.brandName = brandName;
    this.mapPinImageUrls = mapPinImageUrls;
    this.logoImageUrls = logoImageUrls;
  }

  /**
   * @return The value of the {@code brandId} attribute
   */
  @JsonProperty("brandId")
  @Override
  public String getBrandId() {
    return brandId;
  }

  /**
   * @return The value of the {@code brandName} attribute
   */
  @JsonProperty("brandName")
  @Override
  public String getBrandName() {
    return brandName;
  }

  /**
   * @return The value of the {@code mapPinImageUrls} attribute
   */
  @JsonProperty("mapPinImageUrls")
  @Override
  public ImmutableMap<String, String> getMapPinImageUrls() {
    return mapPinImageUrls;
  }

  /**
   * @return The value of the {@code logoImageUrls} attribute
   */
  @JsonProperty("logoImageUrls")
  @Override
  public ImmutableMap<String, String> getLogoImageUrls() {
    return logoImageUrls;
  }

  /**
   * Copy current immutable object changing {@link StoreBrand#getBrandId() brandId} value to a new one
   * and returns resulting immutable instance.
   * An equals check is used to prevent copying of the same value.
   * @param value A new value for brandId (can not be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStoreBrand withBrandId(String value) {
    // Comparing before the null check still works because equals(null) is false. A null value
    // therefore reaches checkNotNull and throws NullPointerException instead of returning this.
    if (this.brandId.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "brandId");
    return new ImmutableStoreBrand(newValue, this.brandName, this.mapPinImageUrls, this.logoImageUrls);
  }

  /**
   * Copy current immutable object changing {@link StoreBrand#getBrandName() brandName} value to a new one
   * and returns resulting immutable instance.
   * An equals check is used to prevent copying of the same value.
   * @param value A new value for brandName (can not be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStoreBrand withBrandName(String value) {
    if (this.brandName.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "brandName");
    return new ImmutableStoreBrand(this.brandId, newValue, this.mapPinImageUrls, this.logoImageUrls);
  }

  /**
   * Copy current immutable object replacing the {@link StoreBrand#getMapPinImageUrls() mapPinImageUrls} map
   * and returns resulting immutable instance.
   * A shallow reference equality check is used to prevent copying of the same value.
   * @param entries The entries for the new {@code mapPinImageUrls} map (can not be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStoreBrand withMapPinImageUrls(Map<String, ? extends String> entries) {
    // Only the same map reference returns this. A different map with equal entries still produces
    // a new, equal instance. ImmutableMap.copyOf throws NullPointerException on a null map or on
    // null keys or values.
    if (this.mapPinImageUrls == entries) return this;
    ImmutableMap<String, String> newValue = ImmutableMap.copyOf(entries);
    return new ImmutableStoreBrand(this.brandId, this.brandName, newValue, this.logoImageUrls);
  }

  /**
   * Copy current immutable object replacing the {@link StoreBrand#getLogoImageUrls() logoImageUrls} map
   * and returns resulting immutable instance.
   * A shallow reference equality check is used to prevent copying of the same value.
   * @param entries The entries for the new {@code logoImageUrls} map (can not be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStoreBrand withLogoImageUrls(Map<String, ? extends String> entries) {
    // Same rule as withMapPinImageUrls: only an identical reference is reused, and null maps, keys
    // or values throw NullPointerException.
    if (this.logoImageUrls == entries) return this;
    ImmutableMap<String, String> newValue = ImmutableMap.copyOf(entries);
    return new ImmutableStoreBrand(this.brandId, this.brandName, this.mapPinImageUrls, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableStoreBrand} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableStoreBrand
        && equalTo((ImmutableStoreBrand) another);
  }

  /**
   * This compares the same four attributes that hashCode mixes, so equal instances always hash
   * alike. Keep both in step when adding an attribute.
   */
  private boolean equalTo(ImmutableStoreBrand another) {
    return brandId.equals(another.brandId)
        && brandName.equals(another.brandName)
        && mapPinImageUrls.equals(another.mapPinImageUrls)
        && logoImageUrls.equals(another.logoImageUrls);
  }

  /**
   * Computes a hash code from attributes: {@code brandId}, {@code brandName}, {@code mapPinImageUrls}, {@code logoImageUrls}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step computes h = 33 * h + field hash, starting from 5381. After brandId, h is 177573 +
    // brandId.hashCode(). Overflow wraps silently, and changing the field order changes the
    // result.
    int h = 5381;
    h += (h << 5) + brandId.hashCode();
    h += (h << 5) + brandName.hashCode();
    h += (h << 5) + mapPinImageUrls.hashCode();
    h += (h << 5) + logoImageUrls.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code StoreBrand} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("StoreBrand")
        .omitNullValues()
        .add("brandId", brandId)
        .add("brandName", brandName)
        .add("mapPinImageUrls", mapPinImageUrls)
        .add("logoImageUrls", logoImageUrls)
        .toString();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements StoreBrand {
    /**
     * Fields stay null when the JSON omits a property, which is how fromJson detects missing
     * required values. Field auto-detection is off, so only the annotated setters bind.
     */
    String brandId;
    String brandName;
    /**
     * An absent JSON property leaves this empty map. An explicit JSON null replaces it with null,
     * which fromJson skips, so the result is also an empty map.
     */
    Map<String, String> mapPinImageUrls = ImmutableMap.of();
    Map<String, String> logoImageUrls = ImmutableMap.of();
    @JsonProperty("brandId")
    public void setBrandId(String brandId) {
      this.brandId = brandId;
    }
    @JsonProperty("brandName")
    public void setBrandName(String brandName) {
      this.brandName = brandName;
    }
    @JsonProperty("mapPinImageUrls")
    public void setMapPinImageUrls(Map<String, String> mapPinImageUrls) {
      this.mapPinImageUrls = mapPinImageUrls;
    }
    @JsonProperty("logoImageUrls")
    public void setLogoImageUrls(Map<String, String> logoImageUrls) {
      this.logoImageUrls = logoImageUrls;
    }
    /**
     * The accessors throw because Jackson only writes this holder and fromJson reads its fields
     * directly. Passing it to copyOf or Builder.from fails with UnsupportedOperationException.
     */
    @Override
    public String getBrandId() { throw new UnsupportedOperationException(); }
    @Override
    public String getBrandName() { throw new UnsupportedOperationException(); }
    @Override
    public Map<String, String> getMapPinImageUrls() { throw new UnsupportedOperationException(); }
    @Override
    public Map<String, String> getLogoImageUrls() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableStoreBrand fromJson(Json json) {
    // In DELEGATING mode Jackson first binds the whole object into Json and then calls this
    // method. A missing brandId or brandName leaves its init bit set, so build throws
    // IllegalStateException rather than producing a null field.
    ImmutableStoreBrand.Builder builder = ImmutableStoreBrand.builder();
    if (json.brandId != null) {
      builder.brandId(json.brandId);
    }
    if (json.brandName != null) {
      builder.brandName(json.brandName);
    }
    if (json.mapPinImageUrls != null) {
      builder.putAllMapPinImageUrls(json.mapPinImageUrls);
    }
    if (json.logoImageUrls != null) {
      builder.putAllLogoImageUrls(json.logoImageUrls);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link StoreBrand} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable StoreBrand instance
   */
  public static ImmutableStoreBrand copyOf(StoreBrand instance) {
    // Instances are immutable, so the same object is returned instead of a copy. A null argument
    // is not an ImmutableStoreBrand and fails in from with NullPointerException.
    if (instance instanceof ImmutableStoreBrand) {
      return (ImmutableStoreBrand) instance;
    }
    return ImmutableStoreBrand.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableStoreBrand ImmutableStoreBrand}.
   * @return A new ImmutableStoreBrand builder
   */
  public static ImmutableStoreBrand.Builder builder() {
    return new ImmutableStoreBrand.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableStoreBrand ImmutableStoreBrand}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * There is one bit per required attribute; the two maps are optional and have no bit. initBits
     * starts with both bits set (0x3), and build accepts only 0.
     */
    private static final long INIT_BIT_BRAND_ID = 0x1L;
    private static final long INIT_BIT_BRAND_NAME = 0x2L;
    private long initBits = 0x3L;

    private String brandId;
    private String brandName;
    private ImmutableMap.Builder<String, String> mapPinImageUrls = ImmutableMap.builder();
    private ImmutableMap.Builder<String, String> logoImageUrls = ImmutableMap.builder();

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code StoreBrand} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(StoreBrand instance) {
      // Scalars are overwritten, but map entries are added to what the builder already holds.
      // Calling from twice, or after putting the same keys, leaves duplicate keys, and build then
      // throws IllegalArgumentException.
      Preconditions.checkNotNull(instance, "instance");
      brandId(instance.getBrandId());
      brandName(instance.getBrandName());
      putAllMapPinImageUrls(instance.getMapPinImageUrls());
      putAllLogoImageUrls(instance.getLogoImageUrls());
      return this;
    }

    /**
     * Initializes the value for the {@link StoreBrand#getBrandId() brandId} attribute.
     * @param brandId The value for brandId 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("brandId")
    public final Builder brandId(String brandId) {
      this.brandId = Preconditions.checkNotNull(brandId, "brandId");
      // Clearing the bit marks brandId as set; calling this again just replaces the value.
      initBits &= ~INIT_BIT_BRAND_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link StoreBrand#getBrandName() brandName} attribute.
     * @param brandName The value for brandName 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("brandName")
    public final Builder brandName(String brandName) {
      this.brandName = Preconditions.checkNotNull(brandName, "brandName");
      initBits &= ~INIT_BIT_BRAND_NAME;
      return this;
    }

    /**
     * Put one entry to the {@link StoreBrand#getMapPinImageUrls() mapPinImageUrls} map.
     * @param key The key in the mapPinImageUrls map
     * @param value The associated value in the mapPinImageUrls map
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder putMapPinImageUrls(String key, String value) {
      // ImmutableMap.Builder rejects a null key or value with NullPointerException. A duplicate
      // key is not detected here but makes build throw.
      this.mapPinImageUrls.put(key, value);
      return this;
    }

    /**
     * Put one entry to the {@link StoreBrand#getMapPinImageUrls() mapPinImageUrls} map.
     * @param entry The key and value entry
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder putMapPinImageUrls(Map.Entry<String, ? extends String> entry) {
      this.mapPinImageUrls.put(entry);
      return this;
    }

    /**
     * Sets or replaces all mappings from the specified map as entries for the {@link StoreBrand#getMapPinImageUrls() mapPinImageUrls} map.
     * @param entries The entries that will be added to the mapPinImageUrls map
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("mapPinImageUrls")
    public final Builder mapPinImageUrls(Map<String, ? extends String> entries) {
      // A fresh map builder discards earlier entries, which makes this a replace rather than a
      // merge.
      this.mapPinImageUrls = ImmutableMap.builder();
      return putAllMapPinImageUrls(entries);
    }

    /**
     * Put all mappings from the specified map as entries to {@link StoreBrand#getMapPinImageUrls() mapPinImageUrls} map.
     * @param entries The entries that will be added to the mapPinImageUrls map
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder putAllMapPinImageUrls(Map<String, ? extends String> entries) {
      this.mapPinImageUrls.putAll(entries);
      return this;
    }

    /**
     * Put one entry to the {@link StoreBrand#getLogoImageUrls() logoImageUrls} map.
     * @param key The key in the logoImageUrls map
     * @param value The associated value in the logoImageUrls map
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder putLogoImageUrls(String key, String value) {
      this.logoImageUrls.put(key, value);
      return this;
    }

    /**
     * Put one entry to the {@link StoreBrand#getLogoImageUrls() logoImageUrls} map.
     * @param entry The key and value entry
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder putLogoImageUrls(Map.Entry<String, ? extends String> entry) {
      this.logoImageUrls.put(entry);
      return this;
    }

    /**
     * Sets or replaces all mappings from the specified map as entries for the {@link StoreBrand#getLogoImageUrls() logoImageUrls} map.
     * @param entries The entries that will be added to the logoImageUrls map
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("logoImageUrls")
    public final Builder logoImageUrls(Map<String, ? extends String> entries) {
      // A fresh map builder discards earlier entries, so earlier puts to logoImageUrls are lost.
      this.logoImageUrls = ImmutableMap.builder();
      return putAllLogoImageUrls(entries);
    }

    /**
     * Put all mappings from the specified map as entries to {@link StoreBrand#getLogoImageUrls() logoImageUrls} map.
     * @param entries The entries that will be added to the logoImageUrls map
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder putAllLogoImageUrls(Map<String, ? extends String> entries) {
      this.logoImageUrls.putAll(entries);
      return this;
    }

    /**
     * Builds a new {@link ImmutableStoreBrand ImmutableStoreBrand}.
     * @return An immutable instance of StoreBrand
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableStoreBrand build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      // Map entries keep the order in which they were put.
      return new ImmutableStoreBrand(brandId, brandName, mapPinImageUrls.build(), logoImageUrls.build());
    }

    /**
     * This lists each required attribute whose bit is still set. With only brandName set, initBits
     * is 0x1 and the message ends with [brandId].
     */
    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_BRAND_ID) != 0) attributes.add("brandId");
      if ((initBits & INIT_BIT_BRAND_NAME) != 0) attributes.add("brandName");
      return "Cannot build StoreBrand, some of required attributes are not set " + attributes;
    }
  }
}
