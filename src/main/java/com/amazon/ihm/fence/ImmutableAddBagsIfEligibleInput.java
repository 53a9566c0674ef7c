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

/**
 * Immutable implementation of {@link AddBagsIfEligibleInput}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableAddBagsIfEligibleInput.builder()}.
 */
@SuppressWarnings({"all"})
@SuppressFBWarnings
public final class ImmutableAddBagsIfEligibleInput implements AddBagsIfEligibleInput {
  // eventId is never null in a built instance; storeId and sessionId may be null; bags is never
  // null but may be empty.
  private final String eventId;
  // Named bagQuantities in JSON, not bags; the getter, the builder's bags setter and Json.setBags
  // all use that name.
  private final ImmutableList<BagQuantity> bags;
  private final String storeId;
  private final String sessionId;

  private ImmutableAddBagsIfEligibleInput(
      String eventId,
      ImmutableList<BagQuantity> bags,
      String storeId,
      String sessionId) {
    this.eventId = eventId;
    this.bags = bags;
    this.storeId = storeId;
    this.sessionId = sessionId;
  }

  /**
   * @return The value of the {@code eventId} attribute
   */
  @JsonProperty("eventId")
  @Override
  public String getEventId() {
    return eventId;
  }

  /**
   * @return The value of the {@code bags} attribute
   */
  @JsonProperty("bagQuantities")
  @Override
  public ImmutableList<BagQuantity> getBags() {
    return bags;
  }

  /**
   * @return The value of the {@code storeId} attribute
   */
  @JsonProperty("storeId")
  @Override
  public String getStoreId() {
    return storeId;
  }

  /**
   * @return The value of the {@code sessionId} attribute
   */
  @JsonProperty("sessionId")
  @Override
  public String getSessionId() {
    return sessionId;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link AddBagsIfEligibleInput#getEventId() eventId} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for eventId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableAddBagsIfEligibleInput withEventId(String value) {
    // eventId is never null here, so a null value fails the equals test and reaches checkNotNull,
    // which throws NullPointerException; an equal value returns this unchanged.
    if (this.eventId.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "eventId");
    return new ImmutableAddBagsIfEligibleInput(newValue, this.bags, this.storeId, this.sessionId);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link AddBagsIfEligibleInput#getBags() bags}.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableAddBagsIfEligibleInput withBags(BagQuantity... elements) {
    // Always copies, even for identical elements; a null element makes ImmutableList.copyOf throw
    // NullPointerException.
    ImmutableList<BagQuantity> newValue = ImmutableList.copyOf(elements);
    return new ImmutableAddBagsIfEligibleInput(this.eventId, newValue, this.storeId, this.sessionId);
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link AddBagsIfEligibleInput#getBags() bags}.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param elements An iterable of bags elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableAddBagsIfEligibleInput withBags(Iterable<? extends BagQuantity> elements) {
    // Only the very same list object returns this; an equal but distinct iterable still yields a
    // new copy.
    if (this.bags == elements) return this;
    ImmutableList<BagQuantity> newValue = ImmutableList.copyOf(elements);
    return new ImmutableAddBagsIfEligibleInput(this.eventId, newValue, this.storeId, this.sessionId);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link AddBagsIfEligibleInput#getStoreId() storeId} attribute (can be {@code null}).
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for storeId (can be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableAddBagsIfEligibleInput withStoreId(String value) {
    // Objects.equal treats two nulls as equal, so setting null on a null storeId returns this.
    if (Objects.equal(this.storeId, value)) return this;
    return new ImmutableAddBagsIfEligibleInput(this.eventId, this.bags, value, this.sessionId);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link AddBagsIfEligibleInput#getSessionId() sessionId} attribute (can be {@code null}).
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for sessionId (can be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableAddBagsIfEligibleInput withSessionId(String value) {
    if (Objects.equal(this.sessionId, value)) return this;
    return new ImmutableAddBagsIfEligibleInput(this.eventId, this.bags, this.storeId, value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableAddBagsIfEligibleInput} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableAddBagsIfEligibleInput
        && equalTo((ImmutableAddBagsIfEligibleInput) another);
  }

  // eventId is compared with equals directly because it is never null; the nullable fields go
  // through Objects.equal.
  private boolean equalTo(ImmutableAddBagsIfEligibleInput another) {
    return eventId.equals(another.eventId)
        && bags.equals(another.bags)
        && Objects.equal(storeId, another.storeId)
        && Objects.equal(sessionId, another.sessionId);
  }

  /**
   * Computes a hash code from attributes: {@code eventId}, {@code bags}, {@code storeId}, {@code sessionId}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Each step computes h = h * 33 + field hash from a start of 5381, wrapping on int overflow.
    // With eventId hashing to 1 the first step gives 5381 * 33 + 1 = 177574. Uses the same four
    // fields as equalTo, so equal instances hash equally.
    int h = 5381;
    h += (h << 5) + eventId.hashCode();
    h += (h << 5) + bags.hashCode();
    h += (h << 5) + Objects.hashCode(storeId);
    h += (h << 5) + Objects.hashCode(sessionId);
    return h;
  }

  /**
   * Prints the immutable value {@code AddBagsIfEligibleInput} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // Null storeId or sessionId are left out of the text; the label is the interface name, not
    // this class's.
    return MoreObjects.toStringHelper("AddBagsIfEligibleInput")
        .omitNullValues()
        .add("eventId", eventId)
        .add("bags", bags)
        .add("storeId", storeId)
        .add("sessionId", sessionId)
        .toString();
  }

  // Jackson first fills a Json holder through its setters, then this copies it into a builder.
  // Null fields are skipped so optional values stay unset; a missing eventId makes build throw
  // IllegalStateException, an explicit null bagQuantities gives an empty list, and a null element
  // in it throws NullPointerException.
  @JsonCreator(
      mode = JsonCreator.Mode.DELEGATING
  )
  @Deprecated
  static ImmutableAddBagsIfEligibleInput fromJson(Json json) {
    ImmutableAddBagsIfEligibleInput.Builder builder = ImmutableAddBagsIfEligibleInput.builder();
    if (json.eventId != null) {
      builder.eventId(json.eventId);
    }
    if (json.bags != null) {
      builder.addAllBags(json.bags);
    }
    if (json.storeId != null) {
      builder.storeId(json.storeId);
    }
    if (json.sessionId != null) {
      builder.sessionId(json.sessionId);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link AddBagsIfEligibleInput} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable AddBagsIfEligibleInput instance
   */
  public static ImmutableAddBagsIfEligibleInput copyOf(AddBagsIfEligibleInput instance) {
    // An existing immutable instance is returned as is since it cannot change; any other
    // implementation must return a non-null eventId or the copy throws NullPointerException.
    if (instance instanceof ImmutableAddBagsIfEligibleInput) {
      return (ImmutableAddBagsIfEligibleInput) instance;
    }
    return ImmutableAddBagsIfEligibleInput.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableAddBagsIfEligibleInput ImmutableAddBagsIfEligibleInput}.
   * <pre>
   * ImmutableAddBagsIfEligibleInput.builder()
   *    .eventId(String) // required {@link AddBagsIfEligibleInput#getEventId() eventId}
   *    .addBags|addAllBags(com.amazon.ihm.fence.BagQuantity) // {@link AddBagsIfEligibleInput#getBags() bags} elements
   *    .storeId(String | null) // nullable {@link AddBagsIfEligibleInput#getStoreId() storeId}
   *    .sessionId(String | null) // nullable {@link AddBagsIfEligibleInput#getSessionId() sessionId}
   *    .build();
   * </pre>
   * @return A new ImmutableAddBagsIfEligibleInput builder
   */
  public static ImmutableAddBagsIfEligibleInput.Builder builder() {
    return new ImmutableAddBagsIfEligibleInput.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableAddBagsIfEligibleInput ImmutableAddBagsIfEligibleInput}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * Each required attribute owns one bit; initBits starts with all of them set and each setter
     * clears its own. Example: 0x1 & ~0x1 = 0 once eventId is set, so build succeeds.
     */
    private static final long INIT_BIT_EVENT_ID = 0x1L;
    private long initBits = 0x1L;

    private String eventId;
    private ImmutableList.Builder<BagQuantity> bags = ImmutableList.builder();
    private String storeId;
    private String sessionId;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code AddBagsIfEligibleInput} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(AddBagsIfEligibleInput instance) {
      // eventId is always copied, so a null one throws here. Bags are appended to any already
      // added, not replaced. Null storeId or sessionId are skipped, leaving any earlier builder
      // value in place.
      Preconditions.checkNotNull(instance, "instance");
      eventId(instance.getEventId());
      addAllBags(instance.getBags());
      String storeIdValue = instance.getStoreId();
      if (storeIdValue != null) {
        storeId(storeIdValue);
      }
      String sessionIdValue = instance.getSessionId();
      if (sessionIdValue != null) {
        sessionId(sessionIdValue);
      }
      return this;
    }

    /**
     * Initializes the value for the {@link AddBagsIfEligibleInput#getEventId() eventId} attribute.
     * @param eventId The value for eventId 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("eventId")
    public final Builder eventId(String eventId) {
      // The null check runs before the bit is cleared, so a failed call leaves eventId still
      // required; calling again overwrites the earlier value.
      this.eventId = Preconditions.checkNotNull(eventId, "eventId");
      initBits &= ~INIT_BIT_EVENT_ID;
      return this;
    }

    /**
     * Adds one element to {@link AddBagsIfEligibleInput#getBags() bags} list.
     * @param element A bags element
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addBags(BagQuantity element) {
      // ImmutableList.Builder rejects null elements with NullPointerException.
      this.bags.add(element);
      return this;
    }

    /**
     * Adds elements to {@link AddBagsIfEligibleInput#getBags() bags} list.
     * @param elements An array of bags elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addBags(BagQuantity... elements) {
      this.bags.add(elements);
      return this;
    }

    /**
     * Sets or replaces all elements for {@link AddBagsIfEligibleInput#getBags() bags} list.
     * @param elements An iterable of bags elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("bagQuantities")
    public final Builder bags(Iterable<? extends BagQuantity> elements) {
      // Discards elements added so far before adding the new ones, unlike addAllBags, which
      // appends.
      this.bags = ImmutableList.builder();
      return addAllBags(elements);
    }

    /**
     * Adds elements to {@link AddBagsIfEligibleInput#getBags() bags} list.
     * @param elements An iterable of bags elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addAllBags(Iterable<? extends BagQuantity> elements) {
      this.bags.addAll(elements);
      return this;
    }

    /**
     * Initializes the value for the {@link AddBagsIfEligibleInput#getStoreId() storeId} attribute.
     * @param storeId The value for storeId (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("storeId")
    public final Builder storeId(String storeId) {
      // No null check: storeId is optional, and null unsets it.
      this.storeId = storeId;
      return this;
    }

    /**
     * Initializes the value for the {@link AddBagsIfEligibleInput#getSessionId() sessionId} attribute.
     * @param sessionId The value for sessionId (can be {@code null})
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("sessionId")
    public final Builder sessionId(String sessionId) {
      this.sessionId = sessionId;
      return this;
    }

    /**
     * Builds a new {@link ImmutableAddBagsIfEligibleInput ImmutableAddBagsIfEligibleInput}.
     * @return An immutable instance of AddBagsIfEligibleInput
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableAddBagsIfEligibleInput build() {
      // Fails while any required bit is still set, naming the missing attributes.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableAddBagsIfEligibleInput(eventId, bags.build(), storeId, sessionId);
    }

    /**
     * Lists only the required attributes whose bits remain set; eventId is the one required
     * attribute.
     */
    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<String>();
      if ((initBits & INIT_BIT_EVENT_ID) != 0) attributes.add("eventId");
      return "Cannot build AddBagsIfEligibleInput, some of required attributes are not set " + attributes;
    }
  }

  /**
   * JSON binding representation for immutable {@code AddBagsIfEligibleInput}. Not supposed to be re-used
   * outside of the marshaling infrastructure.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  @Deprecated
  static final class Json implements AddBagsIfEligibleInput {
    String eventId;
    /**
     * Defaults to an empty list, so input without bagQuantities builds with no bags.
     */
    List<BagQuantity> bags = ImmutableList.of();
    String storeId;
    String sessionId;

    @JsonProperty("eventId")
    public void setEventId(String eventId) {
      this.eventId = eventId;
    }

    @JsonProperty("bagQuantities")
    public void setBags(List<BagQuantity> bags) {
      this.bags = bags;
    }

    @JsonProperty("storeId")
    public void setStoreId(String storeId) {
      this.storeId = storeId;
    }

    @JsonProperty("sessionId")
    public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
    }

    /**
     * fromJson reads these fields directly and never calls the getters, so each one throws.
     */
    @Override
    public String getEventId() { throw new UnsupportedOperationException(); }

    @Override
    public List<BagQuantity> getBags() { throw new UnsupportedOperationException(); }

    @Override
    public String getStoreId() { throw new UnsupportedOperationException(); }

    @Override
    public String getSessionId() { throw new UnsupportedOperationException(); }
  }
}
