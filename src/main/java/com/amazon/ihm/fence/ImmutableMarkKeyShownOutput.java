package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Booleans;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

@SuppressFBWarnings
public final class ImmutableMarkKeyShownOutput implements MarkKeyShownOutput {
  private final boolean isKeyValid;
  private final BlockedAtGateInfo blockedAtGateInfo;

  private ImmutableMarkKeyShownOutput(boolean isKeyValid, BlockedAtGateInfo blockedAtGateInfo) {
    this.isKeyValid = isKeyValid;
    this.blockedAtGateInfo = blockedAtGateInfo;
  }

  /**
   * @return The value of the {@code isKeyValid} attribute
   */
  @Override
  @JsonProperty("keyValid")
  public boolean isKeyValid() {
    return isKeyValid;
  }

  /**
   * @return The value of the {@code blockedAtGateInfo} attribute
   */
  @Override
  @JsonProperty("blockedAtGateInfo")
  public BlockedAtGateInfo getBlockedAtGateInfo() {
    return blockedAtGateInfo;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MarkKeyShownOutput#isKeyValid() isKeyValid} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for isKeyValid
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMarkKeyShownOutput withIsKeyValid(boolean value) {
    // Booleans compare by value, so setting the current value returns this instance.
    if (this.isKeyValid == value) return this;
    return new ImmutableMarkKeyShownOutput(value, this.blockedAtGateInfo);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MarkKeyShownOutput#getBlockedAtGateInfo() blockedAtGateInfo} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for blockedAtGateInfo
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMarkKeyShownOutput withBlockedAtGateInfo(BlockedAtGateInfo value) {
    // Only the identical object short-circuits; an equal but distinct value still produces a new
    // instance.
    if (this.blockedAtGateInfo == value) return this;
    return new ImmutableMarkKeyShownOutput(this.isKeyValid, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableMarkKeyShownOutput} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableMarkKeyShownOutput
        && equalTo((ImmutableMarkKeyShownOutput) another);
  }

  private boolean equalTo(ImmutableMarkKeyShownOutput another) {
    // blockedAtGateInfo may be null, so it goes through Objects.equal, while the primitive is
    // compared with ==.
    return isKeyValid == another.isKeyValid
        && Objects.equal(blockedAtGateInfo, another.blockedAtGateInfo);
  }

  /**
   * Computes a hash code from attributes: {@code isKeyValid}, {@code blockedAtGateInfo}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    // Booleans.hashCode gives 1231 for true and 1237 for false. With a null blockedAtGateInfo,
    // true hashes to (177573 + 1231) * 33 = 5900532 and false to 5900730.
    h += (h << 5) + Booleans.hashCode(isKeyValid);
    h += (h << 5) + Objects.hashCode(blockedAtGateInfo);
    return h;
  }

  /**
   * Prints the immutable value {@code MarkKeyShownOutput} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // isKeyValid is always printed, and a null blockedAtGateInfo is left out.
    return MoreObjects.toStringHelper("MarkKeyShownOutput")
        .omitNullValues()
        .add("isKeyValid", isKeyValid)
        .add("blockedAtGateInfo", blockedAtGateInfo)
        .toString();
  }

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableMarkKeyShownOutput fromJson(Json json) {
    ImmutableMarkKeyShownOutput.Builder builder = ImmutableMarkKeyShownOutput.builder();
    // A missing keyValid leaves the required bit set, so build() throws IllegalStateException. An
    // explicit false is accepted.
    if (json.isKeyValidIsSet) {
      builder.isKeyValid(json.isKeyValid);
    }
    if (json.blockedAtGateInfo != null) {
      builder.blockedAtGateInfo(json.blockedAtGateInfo);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link MarkKeyShownOutput} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable MarkKeyShownOutput instance
   */
  public static ImmutableMarkKeyShownOutput copyOf(MarkKeyShownOutput instance) {
    if (instance instanceof ImmutableMarkKeyShownOutput) {
      return (ImmutableMarkKeyShownOutput) instance;
    }
    return ImmutableMarkKeyShownOutput.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableMarkKeyShownOutput ImmutableMarkKeyShownOutput}.
   * <pre>
   * ImmutableMarkKeyShownOutput.builder()
   *    .isKeyValid(boolean) // required {@link MarkKeyShownOutput#isKeyValid() isKeyValid}
   *    .blockedAtGateInfo(com.amazon.ihm.fence.BlockedAtGateInfo) // optional {@link MarkKeyShownOutput#getBlockedAtGateInfo() blockedAtGateInfo}
   *    .build();
   * </pre>
   * @return A new ImmutableMarkKeyShownOutput builder
   */
  public static ImmutableMarkKeyShownOutput.Builder builder() {
    return new ImmutableMarkKeyShownOutput.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableMarkKeyShownOutput ImmutableMarkKeyShownOutput}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_IS_KEY_VALID = 0x1L;
    /**
     * The isKeyValid bit starts set and only isKeyValid() clears it. A default false is therefore
     * never taken for a given value.
     */
    private long initBits = 0x1L;

    private boolean isKeyValid;
    private BlockedAtGateInfo blockedAtGateInfo;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code MarkKeyShownOutput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableMarkKeyShownOutput.Builder from(MarkKeyShownOutput instance) {
      Preconditions.checkNotNull(instance, "instance");
      // The primitive is always present on the source, so copying always clears the required bit.
      // A null blockedAtGateInfo keeps any value already set on this builder.
      isKeyValid(instance.isKeyValid());
      BlockedAtGateInfo blockedAtGateInfoValue = instance.getBlockedAtGateInfo();
      if (blockedAtGateInfoValue != null) {
        blockedAtGateInfo(blockedAtGateInfoValue);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link MarkKeyShownOutput#isKeyValid() isKeyValid} attribute.
     * @param isKeyValid The value for isKeyValid 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("keyValid")
    public final ImmutableMarkKeyShownOutput.Builder isKeyValid(boolean isKeyValid) {
      this.isKeyValid = isKeyValid;
      initBits &= ~INIT_BIT_IS_KEY_VALID;
      return this;
    }

    /**
     * Initializes the value for the {@link MarkKeyShownOutput#getBlockedAtGateInfo() blockedAtGateInfo} attribute.
     * @param blockedAtGateInfo The value for blockedAtGateInfo (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("blockedAtGateInfo")
    public final ImmutableMarkKeyShownOutput.Builder blockedAtGateInfo(BlockedAtGateInfo blockedAtGateInfo) {
      this.blockedAtGateInfo = blockedAtGateInfo;
      return this;
    }

    /**
     * Builds a new {@link ImmutableMarkKeyShownOutput ImmutableMarkKeyShownOutput}.
     * @return An immutable instance of MarkKeyShownOutput
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableMarkKeyShownOutput build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableMarkKeyShownOutput(isKeyValid, blockedAtGateInfo);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_IS_KEY_VALID) != 0) attributes.add("isKeyValid");
      return "Cannot build MarkKeyShownOutput, some of required attributes are not set " + attributes;
    }
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em> binding
   */
  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  static final class Json implements MarkKeyShownOutput {
    BlockedAtGateInfo blockedAtGateInfo;
    boolean isKeyValid;
    /**
     * Records whether keyValid appeared in the JSON. The primitive field alone cannot tell an
     * explicit false from a missing value.
     */
    boolean isKeyValidIsSet;

    /**
     * The JSON name is keyValid, matching the getter and builder annotations, while toString
     * labels the value isKeyValid.
     */
    @JsonProperty("keyValid")
    public void setIsKeyValid(boolean isKeyValid) {
      this.isKeyValid = isKeyValid;
      this.isKeyValidIsSet = true;
    }

    @JsonProperty("blockedAtGateInfo")
    public void setBlockedAtGateInfo(BlockedAtGateInfo blockedAtGateInfo) {
      this.blockedAtGateInfo = blockedAtGateInfo;
    }

    /**
     * fromJson reads the fields directly, and reading through the interface throws.
     */
    @Override
    public boolean isKeyValid() { throw new UnsupportedOperationException(); }
    @Override
    public BlockedAtGateInfo getBlockedAtGateInfo() { throw new UnsupportedOperationException(); }  }
}
