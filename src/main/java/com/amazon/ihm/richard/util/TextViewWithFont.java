/*
 * Text view that, after the standard attribute handling, applies a custom font and then a text
 * style, both read from the same layout attributes.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewWithFont extends AppCompatTextView {
    public TextViewWithFont(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        AndroidUtils.applyCustomFont(context, attrs, this);
        AndroidUtils.applyCustomTextStyle(this, attrs);
    }
}
