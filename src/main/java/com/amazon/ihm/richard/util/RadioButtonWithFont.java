/*
 * A radio button that, when built from XML attributes, applies a custom font and then a custom
 * text style taken from those attributes.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

public class RadioButtonWithFont extends AppCompatRadioButton {

    public RadioButtonWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        AndroidUtils.applyCustomFont(context, attrs, this);
        AndroidUtils.applyCustomTextStyle(this, attrs);
    }
}
