/*
 * Holds one image as a base64 string, stored unchanged without any validation.
 */
package com.amazon.ihm.fence;

public class ImageUpload
{
    private final String base64;

    public ImageUpload(String base64)
    {
        this.base64 = base64;
    }

    public String getBase64() {
        return base64;
    }
}
