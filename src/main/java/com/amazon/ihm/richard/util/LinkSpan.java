package com.amazon.ihm.richard.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Utility class that allows making a link from any TextView.
 * You can specify if you'd like the link underlined as well as the color.
 */
public abstract class LinkSpan extends ClickableSpan {
    private final boolean shouldShowTextUnderline;
    private final int textColor;

    /**
     * Constructor that allows the caller to set the color and if the text should be underlined.
     * @param linkColor desired color for the link
     * @param shouldShowTextUnderline true if text should be underlined, false otherwise
     */
    public LinkSpan(int linkColor, boolean shouldShowTextUnderline) {
        this.shouldShowTextUnderline = shouldShowTextUnderline;
        textColor = linkColor;
    }

    /**
     * Constructor that uses a resource to get the color.
     * @param context context to get the color from the resources with
     * @param textColorResourceId resource ID to get the desired color from
     * @param shouldShowTextUnderline true if text should be underlined, false otherwise
     */
    public LinkSpan(Context context, int textColorResourceId, boolean shouldShowTextUnderline) {
        // The color is resolved once here, so the span keeps that fixed color value from then on.
        this(ContextCompat.getColor(context, textColorResourceId), shouldShowTextUnderline);
    }

    // CHECKSTYLE.OFF: FinalParameters
    @Override
    public final void updateDrawState(TextPaint drawState) {
        // The superclass applies the default link color and underline first. The two calls below
        // must come after it to override them.
        super.updateDrawState(drawState);
        drawState.setUnderlineText(shouldShowTextUnderline);
        drawState.setColor(textColor);
    }
    // CHECKSTYLE.ON: FinalParameters
}
