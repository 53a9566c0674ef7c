package com.amazon.ihm.richard.util;

import android.text.SpannableString;
import android.text.Spanned;

public final class SpanUtils {
    private SpanUtils() {
        // Not instantiable
    }

    /**
     * Set a span on the given spannable covering all of the spannable's text.
     * @param outSpannable The spannable to set the span on.
     * @param span Span to set on the spannable.
     */
    public static void setSpan(final android.text.Spannable outSpannable, final Object span) {
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted later at either end is not covered by the
        // span.
        outSpannable.setSpan(span, 0, outSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Create a span over the given string with a series of appliers.
     * @param text Text to apply the spans to.
     * @param appliers Appliers to apply to the spannable.
     * @return Returns a span over the text with the given appliers applied.
     */
    public static Spanned createSpannedFrom(final CharSequence text, final Object... appliers) {
        // valueOf returns the same object when text is already a SpannableString, so the caller's
        // text then receives the spans.
        final SpannableString string = SpannableString.valueOf(text);
        // A null appliers array yields the text with no spans.
        if (appliers != null) {
            for (final Object span : appliers) {
                setSpan(string, span);
            }
        }
        return string;
    }
}
