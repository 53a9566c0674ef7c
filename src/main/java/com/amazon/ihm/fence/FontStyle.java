package com.amazon.ihm.fence;

import com.amazon.ihm.richard.R;

/**
 * How the text of a StyledString is shown. Each style names the colour resource its text is drawn
 * in; the JSON carries the constant's name.
 */
public enum FontStyle {
    NORMAL(R.color.base),
    SECONDARY(R.color.secondary),
    SUCCESS(R.color.success),
    ERROR(R.color.error);

    private final int colorId;

    FontStyle(final int colorId) {
        this.colorId = colorId;
    }

    /**
     * @return the colour resource id of this style.
     */
    public int getColorId() {
        return colorId;
    }
}
