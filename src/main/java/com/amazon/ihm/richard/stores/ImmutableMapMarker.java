package com.amazon.ihm.richard.stores;

import com.amazon.ihm.fence.Coordinates;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Floats;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable implementation of {@link MapMarker}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableMapMarker.builder()}.
 */
@SuppressWarnings("all")
@SuppressFBWarnings
public final class ImmutableMapMarker implements MapMarker {
  private final String id;
  private final String description;
  private final Coordinates coordinates;
  private final int iconResource;
  private final int iconGravity;
  private final float unfocusedIconScale;
  private final float focusedIconScale;

  private ImmutableMapMarker(
      String id,
      String description,
      Coordinates coordinates,
      int iconResource,
      int iconGravity,
      float unfocusedIconScale,
      float focusedIconScale) {
    this.id = id;
    this.description = description;
    this.coordinates = coordinates;
    this.iconResource = iconResource;
    this.iconGravity = iconGravity;
    this.unfocusedIconScale = unfocusedIconScale;
    this.focusedIconScale = focusedIconScale;
  }

  /**
   * @return The value of the {@code id} attribute
   */
  @Override
  public String getId() {
    return id;
  }

  /**
   * This is shown as the HERE marker title. The id, not this text, is stored as the HERE
   * description.
   */
  @Override
  public String getDescription() {
    return description;
  }

  /**
   * @return The value of the {@code coordinates} attribute
   */
  @Override
  public Coordinates getCoordinates() {
    return coordinates;
  }

  /**
   * @return The value of the {@code iconResource} attribute
   */
  @Override
  public int getIconResource() {
    return iconResource;
  }

  /**
   * Each distinct scale is cached as its own bitmap per icon resource. A scale must keep the
   * icon at least 1 px wide and high.
   */
  @Override
  public int getIconGravity() {
    return iconGravity;
  }

  /**
   * @return The value of the {@code unfocusedIconScale} attribute
   */
  @Override
  public float getUnfocusedIconScale() {
    return unfocusedIconScale;
  }

  /**
   * @return The value of the {@code focusedIconScale} attribute
   */
  @Override
  public float getFocusedIconScale() {
    return focusedIconScale;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapMarker#getId() id} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for id
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapMarker withId(String value) {
    String newValue = Preconditions.checkNotNull(value, "id");
    if (this.id.equals(newValue)) return this;
    return new ImmutableMapMarker(
        newValue,
        this.description,
        this.coordinates,
        this.iconResource,
        this.iconGravity,
        this.unfocusedIconScale,
        this.focusedIconScale);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapMarker#getDescription() description} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for description
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapMarker withDescription(String value) {
    String newValue = Preconditions.checkNotNull(value, "description");
    if (this.description.equals(newValue)) return this;
    return new ImmutableMapMarker(
        this.id,
        newValue,
        this.coordinates,
        this.iconResource,
        this.iconGravity,
        this.unfocusedIconScale,
        this.focusedIconScale);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapMarker#getCoordinates() coordinates} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for coordinates
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapMarker withCoordinates(Coordinates value) {
    if (this.coordinates == value) return this;
    Coordinates newValue = Preconditions.checkNotNull(value, "coordinates");
    return new ImmutableMapMarker(
        this.id,
        this.description,
        newValue,
        this.iconResource,
        this.iconGravity,
        this.unfocusedIconScale,
        this.focusedIconScale);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapMarker#getIconResource() iconResource} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for iconResource
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapMarker withIconResource(int value) {
    if (this.iconResource == value) return this;
    return new ImmutableMapMarker(
        this.id,
        this.description,
        this.coordinates,
        value,
        this.iconGravity,
        this.unfocusedIconScale,
        this.focusedIconScale);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapMarker#getIconGravity() iconGravity} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for iconGravity
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapMarker withIconGravity(int value) {
    if (this.iconGravity == value) return this;
    return new ImmutableMapMarker(
        this.id,
        this.description,
        this.coordinates,
        this.iconResource,
        value,
        this.unfocusedIconScale,
        this.focusedIconScale);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapMarker#getUnfocusedIconScale() unfocusedIconScale} attribute.
   * A value strict bits equality used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for unfocusedIconScale
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapMarker withUnfocusedIconScale(float value) {
    if (Float.floatToIntBits(this.unfocusedIconScale) == Float.floatToIntBits(value)) return this;
    return new ImmutableMapMarker(
        this.id,
        this.description,
        this.coordinates,
        this.iconResource,
        this.iconGravity,
        value,
        this.focusedIconScale);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MapMarker#getFocusedIconScale() focusedIconScale} attribute.
   * A value strict bits equality used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for focusedIconScale
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMapMarker withFocusedIconScale(float value) {
    if (Float.floatToIntBits(this.focusedIconScale) == Float.floatToIntBits(value)) return this;
    return new ImmutableMapMarker(
        this.id,
        this.description,
        this.coordinates,
        this.iconResource,
        this.iconGravity,
        this.unfocusedIconScale,
        value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableMapMarker} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableMapMarker
        && equalTo((ImmutableMapMarker) another);
  }

  private boolean equalTo(ImmutableMapMarker another) {
    return id.equals(another.id)
        && description.equals(another.description)
        && coordinates.equals(another.coordinates)
        && iconResource == another.iconResource
        && iconGravity == another.iconGravity
        && Float.floatToIntBits(unfocusedIconScale) == Float.floatToIntBits(another.unfocusedIconScale)
        && Float.floatToIntBits(focusedIconScale) == Float.floatToIntBits(another.focusedIconScale);
  }

  /**
   * Computes a hash code from attributes: {@code id}, {@code description}, {@code coordinates}, {@code iconResource}, {@code iconGravity}, {@code unfocusedIconScale}, {@code focusedIconScale}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + id.hashCode();
    h += (h << 5) + description.hashCode();
    h += (h << 5) + coordinates.hashCode();
    h += (h << 5) + iconResource;
    h += (h << 5) + iconGravity;
    h += (h << 5) + Floats.hashCode(unfocusedIconScale);
    h += (h << 5) + Floats.hashCode(focusedIconScale);
    return h;
  }

  /**
   * Prints the immutable value {@code MapMarker} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("MapMarker")
        .omitNullValues()
        .add("id", id)
        .add("description", description)
        .add("coordinates", coordinates)
        .add("iconResource", iconResource)
        .add("iconGravity", iconGravity)
        .add("unfocusedIconScale", unfocusedIconScale)
        .add("focusedIconScale", focusedIconScale)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link MapMarker} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable MapMarker instance
   */
  public static ImmutableMapMarker copyOf(MapMarker instance) {
    if (instance instanceof ImmutableMapMarker) {
      return (ImmutableMapMarker) instance;
    }
    return ImmutableMapMarker.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableMapMarker ImmutableMapMarker}.
   * <pre>
   * ImmutableMapMarker.builder()
   *    .id(String) // required {@link MapMarker#getId() id}
   *    .description(String) // required {@link MapMarker#getDescription() description}
   *    .coordinates(com.amazon.ihm.fence.Coordinates) // required {@link MapMarker#getCoordinates() coordinates}
   *    .iconResource(int) // required {@link MapMarker#getIconResource() iconResource}
   *    .iconGravity(int) // required {@link MapMarker#getIconGravity() iconGravity}
   *    .unfocusedIconScale(float) // required {@link MapMarker#getUnfocusedIconScale() unfocusedIconScale}
   *    .focusedIconScale(float) // required {@link MapMarker#getFocusedIconScale() focusedIconScale}
   *    .build();
   * </pre>
   * @return A new ImmutableMapMarker builder
   */
  public static ImmutableMapMarker.Builder builder() {
    return new ImmutableMapMarker.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableMapMarker ImmutableMapMarker}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  public static final class Builder {
    private static final long INIT_BIT_ID = 0x1L;
    private static final long INIT_BIT_DESCRIPTION = 0x2L;
    private static final long INIT_BIT_COORDINATES = 0x4L;
    private static final long INIT_BIT_ICON_RESOURCE = 0x8L;
    private static final long INIT_BIT_ICON_GRAVITY = 0x10L;
    private static final long INIT_BIT_UNFOCUSED_ICON_SCALE = 0x20L;
    private static final long INIT_BIT_FOCUSED_ICON_SCALE = 0x40L;
    private long initBits = 0x7fL;

    private String id;
    private String description;
    private Coordinates coordinates;
    private int iconResource;
    private int iconGravity;
    private float unfocusedIconScale;
    private float focusedIconScale;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code MapMarker} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(MapMarker instance) {
      Preconditions.checkNotNull(instance, "instance");
      id(instance.getId());
      description(instance.getDescription());
      coordinates(instance.getCoordinates());
      iconResource(instance.getIconResource());
      iconGravity(instance.getIconGravity());
      unfocusedIconScale(instance.getUnfocusedIconScale());
      focusedIconScale(instance.getFocusedIconScale());
      return this;
    }

    /**
     * Initializes the value for the {@link MapMarker#getId() id} attribute.
     * @param id The value for id
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder id(String id) {
      this.id = Preconditions.checkNotNull(id, "id");
      initBits &= ~INIT_BIT_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link MapMarker#getDescription() description} attribute.
     * @param description The value for description
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder description(String description) {
      this.description = Preconditions.checkNotNull(description, "description");
      initBits &= ~INIT_BIT_DESCRIPTION;
      return this;
    }

    /**
     * Initializes the value for the {@link MapMarker#getCoordinates() coordinates} attribute.
     * @param coordinates The value for coordinates
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder coordinates(Coordinates coordinates) {
      this.coordinates = Preconditions.checkNotNull(coordinates, "coordinates");
      initBits &= ~INIT_BIT_COORDINATES;
      return this;
    }

    /**
     * Initializes the value for the {@link MapMarker#getIconResource() iconResource} attribute.
     * @param iconResource The value for iconResource
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder iconResource(int iconResource) {
      this.iconResource = iconResource;
      initBits &= ~INIT_BIT_ICON_RESOURCE;
      return this;
    }

    /**
     * Initializes the value for the {@link MapMarker#getIconGravity() iconGravity} attribute.
     * @param iconGravity The value for iconGravity
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder iconGravity(int iconGravity) {
      this.iconGravity = iconGravity;
      initBits &= ~INIT_BIT_ICON_GRAVITY;
      return this;
    }

    /**
     * Initializes the value for the {@link MapMarker#getUnfocusedIconScale() unfocusedIconScale} attribute.
     * @param unfocusedIconScale The value for unfocusedIconScale
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder unfocusedIconScale(float unfocusedIconScale) {
      this.unfocusedIconScale = unfocusedIconScale;
      initBits &= ~INIT_BIT_UNFOCUSED_ICON_SCALE;
      return this;
    }

    /**
     * Initializes the value for the {@link MapMarker#getFocusedIconScale() focusedIconScale} attribute.
     * @param focusedIconScale The value for focusedIconScale
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder focusedIconScale(float focusedIconScale) {
      this.focusedIconScale = focusedIconScale;
      initBits &= ~INIT_BIT_FOCUSED_ICON_SCALE;
      return this;
    }

    /**
     * Builds a new {@link ImmutableMapMarker ImmutableMapMarker}.
     * @return An immutable instance of MapMarker
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableMapMarker build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableMapMarker(id, description, coordinates, iconResource, iconGravity, unfocusedIconScale, focusedIconScale);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_ID) != 0) attributes.add("id");
      if ((initBits & INIT_BIT_DESCRIPTION) != 0) attributes.add("description");
      if ((initBits & INIT_BIT_COORDINATES) != 0) attributes.add("coordinates");
      if ((initBits & INIT_BIT_ICON_RESOURCE) != 0) attributes.add("iconResource");
      if ((initBits & INIT_BIT_ICON_GRAVITY) != 0) attributes.add("iconGravity");
      if ((initBits & INIT_BIT_UNFOCUSED_ICON_SCALE) != 0) attributes.add("unfocusedIconScale");
      if ((initBits & INIT_BIT_FOCUSED_ICON_SCALE) != 0) attributes.add("focusedIconScale");
      return "Cannot build MapMarker, some of required attributes are not set " + attributes;
    }
  }
}
