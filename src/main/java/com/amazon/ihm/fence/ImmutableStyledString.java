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
 * Immutable implementation of {@link StyledString}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableStyledString.builder()}.
 * Use the static factory method to create immutable instances:
 * {@code ImmutableStyledString.copyOf()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
public final class ImmutableStyledString implements StyledString {
  /**
   * Both fields are non-null in every instance, so equalTo and hashCode dereference them directly.
   */
  private final String text;
  private final FontStyle fontStyle;

  private ImmutableStyledString(String text, FontStyle fontStyle) {
    this.text = text;
    this.fontStyle = fontStyle;
  }

  /**
   * @return The value of the {@code text} attribute
   */
  @JsonProperty("text")
  @Override
  public String getText() {
    return text;
  }

  /**
   * @return The value of the {@code fontStyle} attribute
   */
  @JsonProperty("fontStyle")
  @Override
  public FontStyle getFontStyle() {
    return fontStyle;
  }

  /**
   * Copy current immutable object changing {@link StyledString#getText() text} value to a new one
   * and returns resulting immutable instance.
   * An equals check is used to prevent copying of the same value.
   * @param value A new value for text (can not be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStyledString withText(String value) {
    // equals(null) is false, so a null text still reaches checkNotNull and throws
    // NullPointerException.
    if (this.text.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "text");
    return new ImmutableStyledString(newValue, this.fontStyle);
  }

  /**
   * Copy current immutable object changing {@link StyledString#getFontStyle() fontStyle} value to a new one
   * and returns resulting immutable instance.
   * A shallow reference equality check is used to prevent copying of the same value.
   * @param value A new value for fontStyle (can not be {@code null})
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableStyledString withFontStyle(FontStyle value) {
    // Only the same FontStyle reference returns this; any other value, even an equal one, produces
    // a new instance. A null value reaches checkNotNull.
    if (this.fontStyle == value) return this;
    FontStyle newValue = Preconditions.checkNotNull(value, "fontStyle");
    return new ImmutableStyledString(this.text, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableStyledString} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableStyledString
        && equalTo((ImmutableStyledString) another);
  }

  private boolean equalTo(ImmutableStyledString another) {
    // This uses the same attributes as hashCode, so equal instances always hash alike.
    return text.equals(another.text)
        && fontStyle.equals(another.fontStyle);
  }

  /**
   * Computes a hash code from attributes: {@code text}, {@code fontStyle}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    // Each step computes h = 33 * h + field hash, starting from 5381. After text, h is 177573 +
    // text.hashCode(), and int overflow wraps.
    h += (h << 5) + text.hashCode();
    h += (h << 5) + fontStyle.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code StyledString} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("StyledString")
        .omitNullValues()
        .add("text", text)
        .add("fontStyle", fontStyle)
        .toString();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @JsonDeserialize
  static final class Json implements StyledString {
    /**
     * There are no defaults. A missing text or fontStyle property leaves the field null, and build
     * then rejects it.
     */
    String text;
    FontStyle fontStyle;
    @JsonProperty("text")
    public void setText(String text) {
      this.text = text;
    }
    @JsonProperty("fontStyle")
    public void setFontStyle(FontStyle fontStyle) {
      this.fontStyle = fontStyle;
    }
    /**
     * Jackson only writes this holder, and its accessors throw. It must not be passed to copyOf or
     * Builder.from.
     */
    @Override
    public String getText() { throw new UnsupportedOperationException(); }
    @Override
    public FontStyle getFontStyle() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableStyledString fromJson(Json json) {
    // Null fields are skipped, leaving their init bits set, so a missing text or fontStyle makes
    // build throw IllegalStateException.
    ImmutableStyledString.Builder builder = ImmutableStyledString.builder();
    if (json.text != null) {
      builder.text(json.text);
    }
    if (json.fontStyle != null) {
      builder.fontStyle(json.fontStyle);
    }
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link StyledString} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable StyledString instance
   */
  public static ImmutableStyledString copyOf(StyledString instance) {
    // The same object is returned instead of a copy. A null argument fails in from with
    // NullPointerException.
    if (instance instanceof ImmutableStyledString) {
      return (ImmutableStyledString) instance;
    }
    return ImmutableStyledString.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableStyledString ImmutableStyledString}.
   * @return A new ImmutableStyledString builder
   */
  public static ImmutableStyledString.Builder builder() {
    return new ImmutableStyledString.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableStyledString ImmutableStyledString}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    /**
     * Both attributes are required, so initBits starts at 0x3 and build accepts only 0.
     */
    private static final long INIT_BIT_TEXT = 0x1L;
    private static final long INIT_BIT_FONT_STYLE = 0x2L;
    private long initBits = 0x3L;

    private String text;
    private FontStyle fontStyle;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code StyledString} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(StyledString instance) {
      Preconditions.checkNotNull(instance, "instance");
      text(instance.getText());
      fontStyle(instance.getFontStyle());
      return this;
    }

    /**
     * Initializes the value for the {@link StyledString#getText() text} attribute.
     * @param text The value for text 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("text")
    public final Builder text(String text) {
      this.text = Preconditions.checkNotNull(text, "text");
      initBits &= ~INIT_BIT_TEXT;
      return this;
    }

    /**
     * Initializes the value for the {@link StyledString#getFontStyle() fontStyle} attribute.
     * @param fontStyle The value for fontStyle 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("fontStyle")
    public final Builder fontStyle(FontStyle fontStyle) {
      this.fontStyle = Preconditions.checkNotNull(fontStyle, "fontStyle");
      initBits &= ~INIT_BIT_FONT_STYLE;
      return this;
    }

    /**
     * Builds a new {@link ImmutableStyledString ImmutableStyledString}.
     * @return An immutable instance of StyledString
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableStyledString build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableStyledString(text, fontStyle);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      // With only fontStyle set, initBits is 0x1 and the message ends with [text].
      if ((initBits & INIT_BIT_TEXT) != 0) attributes.add("text");
      if ((initBits & INIT_BIT_FONT_STYLE) != 0) attributes.add("fontStyle");
      return "Cannot build StyledString, some of required attributes are not set " + attributes;
    }
  }
}
