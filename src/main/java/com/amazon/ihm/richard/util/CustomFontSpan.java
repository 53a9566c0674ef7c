/*
 * A text span that swaps in a typeface looked up by font name and, optionally, OpenType feature
 * settings such as tabular numerals, also turning on subpixel text positioning. The same changes
 * are made for drawing and for measuring, so measured widths match the drawn text.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.StringRes;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.google.common.base.Preconditions;

public class CustomFontSpan extends MetricAffectingSpan {

  public static final String FONT_FEATURE_TABULAR_NUMERALS = "tnum";

  private final String fontFeatureSettings;
  private final Typeface typeface;

  public CustomFontSpan(Context context, @StringRes int fontNameResId, String fontFeatureSettings) {
    this(context, context.getString(fontNameResId), fontFeatureSettings);
  }

  public CustomFontSpan(Context context, String fontName, String fontFeatureSettings) {
    // checkNotNull makes construction fail with NullPointerException when the font lookup returns
    // null, instead of failing later while text is drawn.
    typeface = Preconditions.checkNotNull(Fonts.getTypeface(context, fontName));
    this.fontFeatureSettings = fontFeatureSettings;
  }

  @Override
  public void updateDrawState(TextPaint textPaint) {
    textPaint.setTypeface(typeface);
    // setFontFeatureSettings exists only from API 21, so older devices get just the typeface. A
    // null setting leaves the paint's existing features untouched.
    if (fontFeatureSettings != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      textPaint.setFontFeatureSettings(fontFeatureSettings);
    }
    textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }

  @Override
  public void updateMeasureState(TextPaint textPaint) {
    textPaint.setTypeface(typeface);
    if (fontFeatureSettings != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      textPaint.setFontFeatureSettings(fontFeatureSettings);
    }
    textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }
}
