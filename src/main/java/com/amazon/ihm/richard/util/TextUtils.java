/*
 * Text helpers: one strips a string down to printable characters, and the other copies a
 * StyledString's text and colour resource into a TextView.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.amazon.ihm.fence.StyledString;

public final class TextUtils {
    private TextUtils() {
        // Not instantiable
    }

    public static String sanitize(final String text) {
        // Trim runs first, then inner newlines and anything outside ASCII printable are removed,
        // so "a<tab>b<newline> c" becomes "ab c".
        return text.trim().replaceAll("\\n", "").replaceAll("[^\\p{Print}]", "");
    }

    public static void setStyledString(final TextView textView, final StyledString styledString) {
        final Context context = textView.getContext();
        textView.setText(styledString.getText());
        final int fontColorId = styledString.getFontStyle().getColorId();
        textView.setTextColor(ContextCompat.getColor(context, fontColorId));
    }
}
