package com.amazon.ihm.richard.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Bottom-anchored version of Center Crop Image view
 */
public class BottomCropImageView extends AppCompatImageView {

    public BottomCropImageView(Context context) {
        super(context);
        init();
    }

    public BottomCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomCropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Calls the superclass directly, because this class's own setScaleType always throws.
        super.setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;

        final Drawable d = getDrawable();

        // Without a drawable the matrix is left as is; a drawable set later is fitted on the next
        // frame change.
        if (d != null){
            updateImageMatrix(d, width, height);
        }

        return super.setFrame(l, t, r, b);
    }

    private void updateImageMatrix(Drawable d, int width, int height) {
        int dwidth = d.getIntrinsicWidth();
        int dheight = d.getIntrinsicHeight();

        Matrix m = getImageMatrix();

        float scale;

        // Scales to fill the width exactly. For example, a 1080-pixel view and a 540-pixel
        // drawable give 2.0.
        scale = (float) (width * 1.0 / dwidth);

        m.setScale(scale, scale);

        final float deltaY = height - dheight * scale;
        // A scaled image shorter than the view is moved down to sit on the bottom edge (800 - 300
        // × 2.0 = 200 pixels). A taller one is moved up by its overflow, so its bottom stays
        // aligned and the overflow above is cut off.
        if (deltaY != 0) {
            m.postTranslate(0, deltaY);
        }

        setImageMatrix(m);
    }

    @Override
    @Deprecated
    public void setScaleType(ImageView.ScaleType scaleType) {
        throw new UnsupportedOperationException("Scale type cannot be changed for this ImageView.");
    }
}
