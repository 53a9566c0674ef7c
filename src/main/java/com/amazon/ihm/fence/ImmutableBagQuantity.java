package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link BagQuantity}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableBagQuantity.builder()}.
 */
@SuppressFBWarnings
public final class ImmutableBagQuantity implements BagQuantity {
  /**
   * Never null, because the builder and withAsin both reject null. That lets equals, hashCode and
   * withAsin call asin.equals without a null guard.
   */
  private final String asin;
  private final int quantity;

  private ImmutableBagQuantity(String asin, int quantity) {
    this.asin = asin;
    this.quantity = quantity;
  }

  /**
   * ASIN for the purchased item.
   * @return The value of the {@code asin} attribute
   */
  @JsonProperty("asin")
  @Override
  public String getAsin() {
    return asin;
  }

  /**
   * Quantity purchased of this item.
   * @return The value of the {@code quantity} attribute
   */
  @JsonProperty("quantity")
  @Override
  public int getQuantity() {
    return quantity;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BagQuantity#getAsin() asin} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for asin
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBagQuantity withAsin(String value) {
    // The equality check runs before the null check. A null value is unequal to the current asin,
    // so it still reaches checkNotNull and throws NullPointerException.
    if (this.asin.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "asin");
    return new ImmutableBagQuantity(newValue, this.quantity);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BagQuantity#getQuantity() quantity} attribute.
   * A value strict bits equality used to compare values because of the type is primitive.
   * @param value A new value for quantity
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBagQuantity withQuantity(int value) {
    if (this.quantity == value) return this;
    return new ImmutableBagQuantity(this.asin, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableBagQuantity} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableBagQuantity
        && equalTo((ImmutableBagQuantity) another);
  }

  private boolean equalTo(ImmutableBagQuantity another) {
    return asin.equals(another.asin)
        && quantity == another.quantity;
  }

  /**
   * Computes a hash code from attributes: {@code asin}, {@code quantity}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step computes h = 33 * h + attribute and wraps on int overflow. For an asin hashing to
    // 1 and a quantity of 2: 33 * 5381 + 1 = 177574, then 33 * 177574 + 2 = 5859944.
    int h = 5381;
    h += (h << 5) + asin.hashCode();
    h += (h << 5) + quantity;
    return h;
  }

  /**
   * Prints the immutable value {@code BagQuantity} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("BagQuantity")
        .omitNullValues()
        .add("asin", asin)
        .add("quantity", quantity)
        .toString();
  }

  /**
   * Jackson binds the whole object into Json first and then calls this. A missing or null asin, or
   * a missing quantity, leaves its builder bit set, so build throws IllegalStateException.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableBagQuantity fromJson(Json json) {
    Builder builder = ImmutableBagQuantity.builder();
    if (json.asin != null) {
      builder.asin(json.asin);
    }
    // quantity defaults to 0, so only this flag tells an explicit 0 apart from an absent field.
    if (json.quantityIsSet) {
      builder.quantity(json.quantity);
    }
    return builder.build();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements BagQuantity {
    /**
     * Field detection is off, so JSON binds only through the annotated setters. The getters throw
     * because this type only carries parsed values into fromJson.
     */
    String asin;
    int quantity;
    boolean quantityIsSet;
    @JsonProperty("asin")
    public void setAsin(String asin) {
      this.asin = asin;
    }
    @JsonProperty("quantity")
    public void setQuantity(int quantity) {
      this.quantity = quantity;
      this.quantityIsSet = true;
    }
    @Override
    public String getAsin() { throw new UnsupportedOperationException(); }
    @Override
    public int getQuantity() { throw new UnsupportedOperationException(); }
  }
  /**
   * Creates an immutable copy of a {@link BagQuantity} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable BagQuantity instance
   */
  public static ImmutableBagQuantity copyOf(BagQuantity instance) {
    // A null instance falls through here and fails in Builder.from with NullPointerException.
    if (instance instanceof ImmutableBagQuantity) {
      return (ImmutableBagQuantity) instance;
    }
    return ImmutableBagQuantity.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableBagQuantity ImmutableBagQuantity}.
   * <pre>
   * ImmutableBagQuantity.builder()
   *    .asin(String) // required {@link BagQuantity#getAsin() asin}
   *    .quantity(int) // required {@link BagQuantity#getQuantity() quantity}
   *    .build();
   * </pre>
   * @return A new ImmutableBagQuantity builder
   */
  public static ImmutableBagQuantity.Builder builder() {
    return new ImmutableBagQuantity.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableBagQuantity ImmutableBagQuantity}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * initBits starts with one bit per required attribute (0x1 | 0x2 = 0x3). Each setter clears
     * its bit, and build requires 0. Setting an attribute twice keeps the last value.
     */
    private static final long INIT_BIT_ASIN = 0x1L;
    private static final long INIT_BIT_QUANTITY = 0x2L;
    private long initBits = 0x3L;

    private String asin;
    private int quantity;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code BagQuantity} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(BagQuantity instance) {
      Preconditions.checkNotNull(instance, "instance");
      asin(instance.getAsin());
      // A null getAsin result throws NullPointerException from asin() before quantity is copied.
      quantity(instance.getQuantity());
      return this;
    }

    /**
     * Initializes the value for the {@link BagQuantity#getAsin() asin} attribute.
     * @param asin The value for asin 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("asin")
    public final Builder asin(String asin) {
      this.asin = Preconditions.checkNotNull(asin, "asin");
      initBits &= ~INIT_BIT_ASIN;
      return this;
    }

    /**
     * Initializes the value for the {@link BagQuantity#getQuantity() quantity} attribute.
     * @param quantity The value for quantity 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("quantity")
    public final Builder quantity(int quantity) {
      this.quantity = quantity;
      initBits &= ~INIT_BIT_QUANTITY;
      return this;
    }

    /**
     * Builds a new {@link ImmutableBagQuantity ImmutableBagQuantity}.
     * @return An immutable instance of BagQuantity
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableBagQuantity build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableBagQuantity(asin, quantity);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<String>();
      // Missing names are listed in declaration order. With only asin set, initBits is 0x2 and the
      // message ends with [quantity].
      if ((initBits & INIT_BIT_ASIN) != 0) attributes.add("asin");
      if ((initBits & INIT_BIT_QUANTITY) != 0) attributes.add("quantity");
      return "Cannot build BagQuantity, some of required attributes are not set " + attributes;
    }
  }
}
