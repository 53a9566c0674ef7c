/*
 * An image view that shows a repeating dotted drawable stretched to whatever width its layout
 * gives it, with its height pinned to the drawable's intrinsic height. The scale type is set once
 * in the constructor through super, and the overridden setScaleType ignores every later call, so
 * the stretch cannot be changed.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.amazon.ihm.richard.R;

public class HorizontalDottedLineSeparator extends AppCompatImageView {

    public HorizontalDottedLineSeparator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalDottedLineSeparator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageResource(R.drawable.dotted_line_separator_repeating);

        // Always stretch the repeating drawable to fill the view; setScaleType is disabled below
        super.setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height always comes from the drawable, whatever the parent asked for, while the
        // width spec passes through unchanged.
        int desiredHeight = getDrawable().getIntrinsicHeight();
        int measuredWidth = widthMeasureSpec;
        int measuredHeight = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
        super.onMeasure(measuredWidth, measuredHeight);
    }

    @Override
    @Deprecated public void setScaleType(ScaleType scaleType) {}
}
