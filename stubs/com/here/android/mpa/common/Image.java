// Stand-in for the HERE SDK's Image (com.here.android.mpa.common, not served by any registry): the bitmap of a map marker.
package com.here.android.mpa.common;

import android.graphics.Bitmap;

public class Image {
    private Bitmap bitmap;

    public void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** In pixels; 0 without a bitmap. */
    public long getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public long getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }
}
