package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Value type in which blockedReason is required and never null, while paymentInstrumentId may be
 * null. The with-method, the builder setter and build all enforce this, and they are the only
 * paths to the constructor.
 */
@SuppressFBWarnings
public final class ImmutableBlockedAtGateInfo implements BlockedAtGateInfo {
  private final String blockedReason;
  private final String paymentInstrumentId;

  private ImmutableBlockedAtGateInfo(String blockedReason, String paymentInstrumentId) {
    this.blockedReason = blockedReason;
    this.paymentInstrumentId = paymentInstrumentId;
  }

  /**
   * @return The value of the {@code blockedReason} attribute
   */
  @Override
  @JsonProperty("blockedReason")
  public String getBlockedReason() {
    return blockedReason;
  }

  /**
   * @return The value of the {@code paymentInstrumentId} attribute
   */
  @Override
  @JsonProperty("paymentInstrumentId")
  public String getPaymentInstrumentId() {
    return paymentInstrumentId;
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BlockedAtGateInfo#getBlockedReason blockedReason}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for blockedReason
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBlockedAtGateInfo withBlockedReason(String value) {
    // The stored reason is never null, so a null value fails this comparison. checkNotNull then
    // throws NullPointerException, so null is rejected rather than stored.
    if (this.blockedReason.equals(value)) {
      return this;
    }
    String newValue = Preconditions.checkNotNull(value, "blockedReason");
    return new ImmutableBlockedAtGateInfo(newValue, this.paymentInstrumentId);
  }

  /**
   * Copy the current immutable object with an updated value for the {@link BlockedAtGateInfo#getPaymentInstrumentId paymentInstrumentId}
   * attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for paymentInstrumentId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBlockedAtGateInfo withPaymentInstrumentId(String value) {
    if (Objects.equal(this.paymentInstrumentId, value)) {
      return this;
    }
    return new ImmutableBlockedAtGateInfo(this.blockedReason, value);
  }

  /**
   * This instance is equal to all instances of {@code BlockedAtGateInfo} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) {
      return true;
    }
    return another instanceof ImmutableBlockedAtGateInfo
        && equalTo((ImmutableBlockedAtGateInfo) another);
  }

  private boolean equalTo(ImmutableBlockedAtGateInfo another) {
    // blockedReason is dereferenced without a null check because it is never null.
    return blockedReason.equals(another.blockedReason)
        && Objects.equal(paymentInstrumentId, another.paymentInstrumentId);
  }

  /**
   * Computes a hash code from attributes: {@code blockedReason}, {@code paymentInstrumentId}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step computes h = h * 33 + fieldHash, and int overflow wraps. A null
    // paymentInstrumentId contributes 0, giving 33 * (177573 + reasonHash).
    int h = 5381;
    h += (h << 5) + blockedReason.hashCode();
    h += (h << 5) + Objects.hashCode(paymentInstrumentId);
    return h;
  }

  /**
   * Prints the immutable value {@code BlockedAtGateInfo} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // Nulls are omitted, so paymentInstrumentId appears only when it is set.
    return MoreObjects.toStringHelper("BlockedAtGateInfo")
        .omitNullValues()
        .add("blockedReason", blockedReason)
        .add("paymentInstrumentId", paymentInstrumentId)
        .toString();
  }

  /**
   * Construct a new immutable {@code BlockedAtGateInfo} instance.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableBlockedAtGateInfo fromJson(Json json) {
    // A missing or null blockedReason in the JSON is not passed on, so build throws
    // IllegalStateException naming blockedReason.
    Builder builder = ImmutableBlockedAtGateInfo.builder();
      if (json.blockedReason != null) {
        builder.blockedReason(json.blockedReason);
      }
      if (json.paymentInstrumentId != null) {
        builder.paymentInstrumentId(json.paymentInstrumentId);
      }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link BlockedAtGateInfo} instance.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable BlockedAtGateInfo instance
   */
  public static ImmutableBlockedAtGateInfo copyOf(BlockedAtGateInfo instance) {
    // An existing immutable instance is returned as is. A null instance throws
    // NullPointerException in the builder.
    if (instance instanceof ImmutableBlockedAtGateInfo) {
      return (ImmutableBlockedAtGateInfo) instance;
    }
    return ImmutableBlockedAtGateInfo.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableBlockedAtGateInfo ImmutableBlockedAtGateInfo}.
   * @return A new ImmutableBlockedAtGateInfo builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of type {@link ImmutableBlockedAtGateInfo ImmutableBlockedAtGateInfo}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * Each required attribute has one bit. Only blockedReason is required, so initBits starts with
     * that bit set and build succeeds once it is cleared.
     */
    private static final long INIT_BIT_BLOCKED_REASON = 0x1L;
    private long initBits = 0x1L;

    private String blockedReason;
    private String paymentInstrumentId;

    private Builder() {
      //nothing to construct here
    }

    /**
     * Fill a builder with attribute values from the provided {@code instance}.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(BlockedAtGateInfo instance) {
      Preconditions.checkNotNull(instance, "instance");
      // Throws NullPointerException if the source returns a null reason. A null payment instrument
      // id is skipped, which keeps any value set earlier.
      blockedReason(instance.getBlockedReason());
      String paymentInstrumentIdValue = instance.getPaymentInstrumentId();
      if (paymentInstrumentIdValue != null) {
        paymentInstrumentId(paymentInstrumentIdValue);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link BlockedAtGateInfo#getBlockedReason() blockedReason} attribute.
     * @param blockedReason The value for blockedReason 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("blockedReason")
    public final Builder blockedReason(String blockedReason) {
      // The null check runs before the bit is cleared, so a rejected null leaves blockedReason
      // still counted as missing.
      this.blockedReason = Preconditions.checkNotNull(blockedReason, "blockedReason");
      initBits &= ~INIT_BIT_BLOCKED_REASON;
      return this;
    }

    /**
     * Initializes the value for the {@link BlockedAtGateInfo#getPaymentInstrumentId() paymentInstrumentId} attribute.
     * @param paymentInstrumentId The value for paymentInstrumentId (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("paymentInstrumentId")
    public final Builder paymentInstrumentId(String paymentInstrumentId) {
      this.paymentInstrumentId = paymentInstrumentId;
      return this;
    }

    /**
     * Builds a new {@link ImmutableBlockedAtGateInfo ImmutableBlockedAtGateInfo}.
     * @return An immutable instance of BlockedAtGateInfo
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableBlockedAtGateInfo build() {
      // A bit still set means a required attribute was never given, and nothing is built.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableBlockedAtGateInfo(blockedReason, paymentInstrumentId);
    }

    private String formatRequiredAttributesMessage() {
      // Lists the names of the bits still set, e.g. "Cannot build BlockedAtGateInfo, some of
      // required attributes are not set [blockedReason]".
      final List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_BLOCKED_REASON) != 0) {
        attributes.add("blockedReason");
      }
      return "Cannot build BlockedAtGateInfo, some of required attributes are not set " + attributes;
    }
  }

  /**
   * Field auto-detection is off, so Jackson binds input only through the annotated setters. This
   * holder only carries parsed values into fromJson, and its getters throw
   * UnsupportedOperationException.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  @Deprecated
  static final class Json implements BlockedAtGateInfo {
    String blockedReason;
    String paymentInstrumentId;

    @JsonProperty("blockedReason")
    public void setBlockedReason(String blockedReason) {
      this.blockedReason = blockedReason;
    }

    @JsonProperty("paymentInstrumentId")
    public void setPaymentInstrumentId(String paymentInstrumentId) {
      this.paymentInstrumentId = paymentInstrumentId;
    }

    @Override
    public String getBlockedReason() {
      throw new UnsupportedOperationException();
    }
    @Override
    public String getPaymentInstrumentId() {
      throw new UnsupportedOperationException();
    }
  }
}
