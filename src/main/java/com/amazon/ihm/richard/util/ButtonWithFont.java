/*
 * Button that applies a custom font and text style from its XML attributes and can be held in an
 * extra "force pressed" drawable state that its state-list drawables can match.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.amazon.ihm.richard.R;

/**
 * Wrapper around {@link AppCompatButton} that customizes font using
 * fontFamily attribute arg
 */
public class ButtonWithFont extends AppCompatButton {
    private static final int[] STATE_FORCE_PRESSED = { R.attr.state_force_pressed };
    private boolean isForcePressed;

    public ButtonWithFont(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        AndroidUtils.applyCustomFont(context, attrs, this);
        AndroidUtils.applyCustomTextStyle(this, attrs);
    }

    public void setForcePressed(boolean isForcePressed) {
        this.isForcePressed = isForcePressed;
        // refreshDrawableState makes the view rebuild its state set, which calls
        // onCreateDrawableState and applies the new flag.
        refreshDrawableState();
    }

    public boolean isForcePressed() {
        return isForcePressed;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to add the force-pressed
        // state.
        final int[] drawableStates = super.onCreateDrawableState(extraSpace + 1);
        if (isForcePressed) {
            mergeDrawableStates(drawableStates, STATE_FORCE_PRESSED);
        }
        return drawableStates;
    }
}
