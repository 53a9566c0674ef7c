/*
 * Holds the string constants LEFT and RIGHT; the private constructor blocks instances.
 */
package com.amazon.ihm.fence;

public final class ImageLocation
{
    // No instances!
    private ImageLocation()
    {

    }

    public static final String LEFT = "LEFT";
    
    public static final String RIGHT = "RIGHT";

}
