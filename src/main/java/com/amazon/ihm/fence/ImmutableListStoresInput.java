package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Value holder with one nullable attribute. Instances never change after construction; the
 * with-method returns either this instance or a new one.
 */
@SuppressFBWarnings
public final class ImmutableListStoresInput implements ListStoresInput {
  private final String lastCachedVersion;

  private ImmutableListStoresInput(String lastCachedVersion) {
    this.lastCachedVersion = lastCachedVersion;
  }

  /**
   * @return The value of the {@code lastCachedVersion} attribute
   */
  @Override
  @JsonProperty("lastCachedVersion")
  public String getLastCachedVersion() {
    return lastCachedVersion;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link ListStoresInput#getLastCachedVersion() lastCachedVersion} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for lastCachedVersion
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableListStoresInput withLastCachedVersion(String value) {
    // Objects.equal treats two nulls as equal, so setting null on an instance whose value is
    // already null returns this instance.
    if (Objects.equal(this.lastCachedVersion, value)) return this;
    return new ImmutableListStoresInput(value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableListStoresInput} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    // Only instances of this class can be equal. Another ListStoresInput implementation holding
    // the same value is never equal to this one.
    return another instanceof ImmutableListStoresInput
        && equalTo((ImmutableListStoresInput) another);
  }

  private boolean equalTo(ImmutableListStoresInput another) {
    return Objects.equal(this.lastCachedVersion, another.lastCachedVersion);
  }

  /**
   * Computes a hash code from attributes: {@code lastCachedVersion}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step computes h = h * 33 + attribute hash, wrapping on int overflow. A null value
    // hashes to 0, so the result is then 5381 * 33 = 177573.
    int h = 5381;
    h += (h << 5) + Objects.hashCode(lastCachedVersion);
    return h;
  }

  /**
   * Prints the immutable value {@code ListStoresInput} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // Null attributes are left out, so an instance without a value prints as ListStoresInput{}.
    return MoreObjects.toStringHelper("ListStoresInput")
        .omitNullValues()
        .add("lastCachedVersion", lastCachedVersion)
        .toString();
  }

  /**
   * Jackson first binds the whole JSON object into the Json holder and then passes that holder
   * here. The values then reach the instance through the builder.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  @Deprecated
  static ImmutableListStoresInput fromJson(Json json) {
    ImmutableListStoresInput.Builder builder = ImmutableListStoresInput.builder();
    // Only a present value is forwarded. A JSON body that omits lastCachedVersion, or sends it as
    // null, yields an instance whose value is null.
    if (json.lastCachedVersion != null) {
      builder.lastCachedVersion(json.lastCachedVersion);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link ListStoresInput} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable ListStoresInput instance
   */
  public static ImmutableListStoresInput copyOf(ListStoresInput instance) {
    if (instance instanceof ImmutableListStoresInput) {
      return (ImmutableListStoresInput) instance;
    }
    return ImmutableListStoresInput.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableListStoresInput ImmutableListStoresInput}.
   * <pre>
   * ImmutableListStoresInput.builder()
   *    .lastCachedVersion(String) // optional {@link ListStoresInput#getLastCachedVersion() lastCachedVersion}
   *    .build();
   * </pre>
   * @return A new ImmutableListStoresInput builder
   */
  public static ImmutableListStoresInput.Builder builder() {
    return new ImmutableListStoresInput.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableListStoresInput ImmutableListStoresInput}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private String lastCachedVersion;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code ListStoresInput} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableListStoresInput.Builder from(ListStoresInput instance) {
      Preconditions.checkNotNull(instance, "instance");
      String lastCachedVersionValue = instance.getLastCachedVersion();
      // A null value from the source leaves any value already set on this builder in place instead
      // of clearing it.
      if (lastCachedVersionValue != null) {
        lastCachedVersion(lastCachedVersionValue);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link ListStoresInput#getLastCachedVersion() lastCachedVersion} attribute.
     * @param lastCachedVersion The value for lastCachedVersion (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("lastCachedVersion")
    public final ImmutableListStoresInput.Builder lastCachedVersion(String lastCachedVersion) {
      this.lastCachedVersion = lastCachedVersion;
      return this;
    }

    /**
     * Builds a new {@link ImmutableListStoresInput ImmutableListStoresInput}.
     * @return An immutable instance of ListStoresInput
     */
    public ImmutableListStoresInput build() {
      return new ImmutableListStoresInput(lastCachedVersion);
    }
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em> binding
   */
  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  static final class Json implements ListStoresInput {
    String lastCachedVersion;

    @JsonProperty("lastCachedVersion")
    public void setLastCachedVersion(String lastCachedVersion) {
      this.lastCachedVersion = lastCachedVersion;
    }

    /**
     * The holder only collects what its setter receives. fromJson reads the field directly, and
     * reading through the interface throws.
     */
    @Override
    public String getLastCachedVersion() { throw new UnsupportedOperationException(); }  }
}
