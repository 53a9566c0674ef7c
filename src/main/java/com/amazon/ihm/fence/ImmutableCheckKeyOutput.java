package com.amazon.ihm.fence;

import com.amazon.ihm.fence.risk.EvaluateCustomerError;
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

/**
 * Immutable implementation of {@link CheckKeyOutput}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableCheckKeyOutput.builder()}.
 */
@SuppressWarnings({"all"})
@SuppressFBWarnings
public final class ImmutableCheckKeyOutput implements CheckKeyOutput {
  // Only the private constructor sets these fields. recognitionToken, error and blockedAtGateInfo
  // may be null. isZdaPerformed is a primitive, so it has no absent state, and the builder
  // requires it to be set explicitly.
  private final String recognitionToken;
  private final boolean isZdaPerformed;
  private final EvaluateCustomerError error;
  private final BlockedAtGateInfo blockedAtGateInfo;

  // Private, so instances come only from build(), the with* methods, copyOf or fromJson. Arguments
  // are stored as given, with no null checks here.
  private ImmutableCheckKeyOutput(
      String recognitionToken,
      boolean isZdaPerformed,
      EvaluateCustomerError error,
      BlockedAtGateInfo blockedAtGateInfo) {
    this.recognitionToken = recognitionToken;
    this.isZdaPerformed = isZdaPerformed;
    this.error = error;
    this.blockedAtGateInfo = blockedAtGateInfo;
  }

  @JsonProperty("recognitionToken")
  @Override
  public String getRecognitionToken() {
    return recognitionToken;
  }

  /**
   * Whether zda was performed
   */
  @JsonProperty("zdaPerformed")
  @Override
  public boolean isZdaPerformed() {
    return isZdaPerformed;
  }

  @JsonProperty("error")
  @Override
  public EvaluateCustomerError getError() {
    return error;
  }

  @JsonProperty("blockedAtGateInfo")
  @Override
  public BlockedAtGateInfo getBlockedAtGateInfo() {
    return blockedAtGateInfo;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CheckKeyOutput#getRecognitionToken() recognitionToken} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for recognitionToken
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCheckKeyOutput withRecognitionToken(String value) {
    // Objects.equal accepts null on either side. Passing null clears the token, and passing the
    // current value (including null when it is already null) returns this without allocating.
    if (Objects.equal(this.recognitionToken, value))
    { return this; }
    return new ImmutableCheckKeyOutput(value, this.isZdaPerformed, this.error, this.blockedAtGateInfo);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CheckKeyOutput#isZdaPerformed() isZdaPerformed} attribute.
   * @param value A new value for isZdaPerformed
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCheckKeyOutput withIsZdaPerformed(boolean value) {
    // Primitive comparison. Setting the same flag returns this.
    if (this.isZdaPerformed == value)
    { return this; }
    return new ImmutableCheckKeyOutput(this.recognitionToken, value, this.error, this.blockedAtGateInfo);
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CheckKeyOutput#getError() error} attribute.
   * @param value The value for error
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCheckKeyOutput withError(EvaluateCustomerError value) {
    // This is an identity check, not equals. An equal but distinct error object still yields a new
    // copy. Null is accepted and clears the error.
    if (this.error == value)
    { return this; }
    return new ImmutableCheckKeyOutput(this.recognitionToken, this.isZdaPerformed, value, this.blockedAtGateInfo);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CheckKeyOutput#getBlockedAtGateInfo() blockedAtGateInfo} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for blockedAtGateInfo
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCheckKeyOutput withBlockedAtGateInfo(BlockedAtGateInfo value) {
    // Identity check, as in withError. Null is accepted and clears the value.
    if (this.blockedAtGateInfo == value)
    { return this; }
    return new ImmutableCheckKeyOutput(this.recognitionToken, this.isZdaPerformed, this.error, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableCheckKeyOutput} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another)
    { return true; }
    return another instanceof ImmutableCheckKeyOutput
    && equalTo((ImmutableCheckKeyOutput) another);
  }

  // Every reference attribute is nullable, so each one goes through the null-safe Objects.equal.
  private boolean equalTo(ImmutableCheckKeyOutput another) {
    return Objects.equal(recognitionToken, another.recognitionToken)
      && isZdaPerformed == another.isZdaPerformed
      && Objects.equal(error, another.error)
      && Objects.equal(blockedAtGateInfo, another.blockedAtGateInfo);
  }

  /**
   * Computes a hash code from attributes: {@code recognitionToken}, {@code isZdaPerformed}, {@code error}, {@code blockedAtGateInfo}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step computes h = h * 33 + attributeHash, starting from 5381 and wrapping silently on
    // int overflow. With a null token (hash 0), the first step gives 5381 * 33 = 177573.
    // Booleans.hashCode yields 1231 for true and 1237 for false. Reordering the steps changes
    // every hash.
    int h = 5381;
    h += (h << 5) + Objects.hashCode(recognitionToken);
    h += (h << 5) + Booleans.hashCode(isZdaPerformed);
    h += (h << 5) + Objects.hashCode(error);
    h += (h << 5) + Objects.hashCode(blockedAtGateInfo);
    return h;
  }

  /**
   * Prints the immutable value {@code CheckKeyOutput} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // omitNullValues drops null attributes from the text. isZdaPerformed always appears because a
    // primitive is never null. The label here is isZdaPerformed, while the JSON name is
    // zdaPerformed.
    return MoreObjects.toStringHelper("CheckKeyOutput")
        .omitNullValues()
        .add("recognitionToken", recognitionToken)
        .add("isZdaPerformed", isZdaPerformed)
        .add("error", error)
        .add("blockedAtGateInfo", blockedAtGateInfo)
        .toString();
  }

  // Jackson binds incoming JSON into this holder, and fromJson then converts it. Only the setters
  // are meant to be used. Its accessors throw, so an instance must not reach copyOf or
  // Builder.from, which read those accessors.
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements CheckKeyOutput {
    String recognitionToken;
    boolean isZdaPerformed;
    /**
     * Records whether zdaPerformed was present in the JSON. The primitive's default of false
     * cannot tell an absent field from an explicit false.
     */
    boolean isZdaPerformedIsSet;
    EvaluateCustomerError error;
    BlockedAtGateInfo blockedAtGateInfo;
    @JsonProperty("recognitionToken")
    public void setRecognitionToken(String recognitionToken) {
      this.recognitionToken = recognitionToken;
    }
    /**
     * The JSON property is zdaPerformed, not isZdaPerformed, matching the getter's annotation.
     * Both must change together or round-trips lose the flag.
     */
    @JsonProperty("zdaPerformed")
    public void setIsZdaPerformed(boolean isZdaPerformed) {
      this.isZdaPerformed = isZdaPerformed;
      this.isZdaPerformedIsSet = true;
    }
    @JsonProperty("error")
    public void setError(EvaluateCustomerError error) {
      this.error = error;
    }
    @JsonProperty("blockedAtGateInfo")
    public void setBlockedAtGateInfo(BlockedAtGateInfo blockedAtGateInfo) {
      this.blockedAtGateInfo = blockedAtGateInfo;
    }
    @Override
    public String getRecognitionToken() { throw new UnsupportedOperationException(); }
    @Override
    public boolean isZdaPerformed() { throw new UnsupportedOperationException(); }
    @Override
    public EvaluateCustomerError getError() { throw new UnsupportedOperationException(); }
    @Override
    public BlockedAtGateInfo getBlockedAtGateInfo() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableCheckKeyOutput fromJson(Json json) {
    // Null fields are skipped, so the builder keeps its null defaults. If zdaPerformed is missing,
    // its init bit stays set and build() throws IllegalStateException.
    ImmutableCheckKeyOutput.Builder builder = ImmutableCheckKeyOutput.builder();
    if (json.recognitionToken != null) {
      builder.recognitionToken(json.recognitionToken);
    }
    if (json.isZdaPerformedIsSet) {
      builder.isZdaPerformed(json.isZdaPerformed);
    }
    if (json.error != null) {
      builder.error(json.error);
    }
    if (json.blockedAtGateInfo != null) {
      builder.blockedAtGateInfo(json.blockedAtGateInfo);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link CheckKeyOutput} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable CheckKeyOutput instance
   */
  public static ImmutableCheckKeyOutput copyOf(CheckKeyOutput instance) {
    // An existing instance is returned as is, since its fields cannot change. Any other
    // implementation is read through its accessors and rebuilt, which requires isZdaPerformed() to
    // return normally.
    if (instance instanceof ImmutableCheckKeyOutput) {
      return (ImmutableCheckKeyOutput) instance;
    }
    return ImmutableCheckKeyOutput.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableCheckKeyOutput ImmutableCheckKeyOutput}.
   * @return A new ImmutableCheckKeyOutput builder
   */
  public static ImmutableCheckKeyOutput.Builder builder() {
    return new ImmutableCheckKeyOutput.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableCheckKeyOutput ImmutableCheckKeyOutput}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_IS_ZDA_PERFORMED = 0x1L;
    /**
     * Each required attribute owns one bit. Here only INIT_BIT_IS_ZDA_PERFORMED (0x1) exists, so
     * the builder starts at 0x1, and build() succeeds only once the bit is cleared.
     */
    private long initBits = 0x1L;

    private String recognitionToken;
    private boolean isZdaPerformed;
    private EvaluateCustomerError error;
    private BlockedAtGateInfo blockedAtGateInfo;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code CheckKeyOutput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(CheckKeyOutput instance) {
      // A null instance fails here with "instance" in the message. Null optional values from the
      // source are skipped, so they never overwrite values already in the builder. isZdaPerformed
      // is always copied and clears its bit.
      Preconditions.checkNotNull(instance, "instance");
      String recognitionTokenValue = instance.getRecognitionToken();
      if (recognitionTokenValue != null) {
        recognitionToken(recognitionTokenValue);
      }
      isZdaPerformed(instance.isZdaPerformed());
      EvaluateCustomerError errorValue = instance.getError();
      if (errorValue != null) {
        error(errorValue);
      }
      BlockedAtGateInfo blockedAtGateInfoValue = instance.getBlockedAtGateInfo();
      if (blockedAtGateInfoValue != null) {
        blockedAtGateInfo(blockedAtGateInfoValue);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link CheckKeyOutput#getRecognitionToken() recognitionToken} attribute.
     * @param recognitionToken The value for recognitionToken 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("recognitionToken")
    public final Builder recognitionToken(String recognitionToken) {
      this.recognitionToken = recognitionToken;
      return this;
    }

    /**
     * Initializes the value for the {@link CheckKeyOutput#isZdaPerformed() isZdaPerformed} attribute.
     * @param isZdaPerformed The value for isZdaPerformed 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("zdaPerformed")
    public final Builder isZdaPerformed(boolean isZdaPerformed) {
      this.isZdaPerformed = isZdaPerformed;
      // Clearing this bit is what lets build() succeed. Assigning the field alone would not.
      initBits &= ~INIT_BIT_IS_ZDA_PERFORMED;
      return this;
    }

    /**
     * Initializes the optional value {@link CheckKeyOutput#getError() error} to error.
     * @param error The value for error
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("error")
    public final Builder error(EvaluateCustomerError error) {
      this.error = error;
      return this;
    }

    /**
     * Initializes the value for the {@link CheckKeyOutput#getBlockedAtGateInfo() blockedAtGateInfo} attribute.
     * @param blockedAtGateInfo The value for blockedAtGateInfo 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("blockedAtGateInfo")
    public final Builder blockedAtGateInfo(BlockedAtGateInfo blockedAtGateInfo) {
      this.blockedAtGateInfo = blockedAtGateInfo;
      return this;
    }

    /**
     * Builds a new {@link ImmutableCheckKeyOutput ImmutableCheckKeyOutput}.
     * @return An immutable instance of CheckKeyOutput
     * @throws IllegalStateException if any required attributes are missing
     */
    public ImmutableCheckKeyOutput build() {
      // Any bit still set means a required attribute was never given a value. Nothing is
      // constructed in that case.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableCheckKeyOutput(recognitionToken, isZdaPerformed, error, blockedAtGateInfo);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<String>();
      // The message lists the names of attributes whose bits are still set, e.g. [isZdaPerformed].
      if ((initBits & INIT_BIT_IS_ZDA_PERFORMED) != 0) attributes.add("isZdaPerformed");
      return "Cannot build CheckKeyOutput, some of required attributes are not set " + attributes;
    }
  }
}
