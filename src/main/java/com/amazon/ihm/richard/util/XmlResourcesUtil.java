package com.amazon.ihm.richard.util;

import android.content.res.TypedArray;

import com.google.common.base.Preconditions;

/**
 * Provides common helper operations for Android XML resources/attributes.
 */
public final class XmlResourcesUtil {

    private XmlResourcesUtil() {}

    /**
     * Gets the {@code ID} value of the specified attribute that is required.
     * @param styledAttributes the attributes
     * @param index the index of the attribute
     * @param propertyName the name of the property to which the attribute corresponds to
     * @return the attribute's value
     * @throws IllegalArgumentException if the attribute is not found
     */
    public static int getAttributeId(TypedArray styledAttributes, int index, String propertyName) {
        // index must be a valid index into styledAttributes; propertyName is used only in the
        // error message.
        checkAttribute(styledAttributes, index, propertyName);
        // The value -1 for default is never returned since we check the
        // argument contains that attribute.
        return styledAttributes.getResourceId(index, -1);
    }

    /**
     * Extracts an {@code int} value from the specified attribute that is required
     * @param styledAttributes the attributes
     * @param index the index of the attribute
     * @param propertyName the name of the property to which the attribute corresponds to
     * @return the attribute's value
     * @throws IllegalArgumentException if the attribute is not found
     */
    public static int getAttributeIntValue(TypedArray styledAttributes, int index, String propertyName) {
        checkAttribute(styledAttributes, index, propertyName);
        // The value -1 for default is never returned since we check the
        // argument contains that attribute.
        return styledAttributes.getInt(index, -1);
    }

    /**
     * Extracts an {@code String} value from the specified attribute that is required
     * @param styledAttributes the attributes
     * @param index the index of the attribute
     * @param propertyName the name of the property to which the attribute corresponds to
     * @return the attribute's value
     * @throws IllegalArgumentException if the attribute is not found
     */
    public static String getAttributeStringValue(TypedArray styledAttributes, int index, String propertyName) {
        checkAttribute(styledAttributes, index, propertyName);
        String value = styledAttributes.getString(index);
        // hasValue alone does not guarantee a string, since getString can still return null, so
        // the value is checked again and a null also raises IllegalArgumentException.
        Preconditions.checkArgument(value != null, "Value of attribute %s is null", propertyName);
        return value;
    }

    /**
     * Throws IllegalArgumentException naming propertyName, e.g. "Missing required attribute icon",
     * when the index holds no value.
     */
    private static void checkAttribute(TypedArray styledAttributes, int index, String propertyName) {
        Preconditions.checkArgument(styledAttributes.hasValue(index), "Missing required attribute %s",
                propertyName);
    }
}
