package com.amazon.ihm.richard.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ortiz.touch.TouchImageView;

/**
 * Touch image view that can be measured before it has an image.
 */
public class CustomTouchImageView extends TouchImageView {

    public CustomTouchImageView(Context context) {
        super(context);
    }

    public CustomTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring in the parent class without a usable drawable fails, and the drawable may
        // not be loaded yet at this point, so fall back to the sizes from the measure specs.
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            // getSize ignores the spec mode, so AT_MOST 1080 or UNSPECIFIED alike take the full
            // given size, for example 1080.
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
