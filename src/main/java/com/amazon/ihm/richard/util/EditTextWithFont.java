package com.amazon.ihm.richard.util;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class EditTextWithFont extends AppCompatEditText {
  public EditTextWithFont(Context context, AttributeSet attrs) {
    // Only the attribute constructor exists, so font and style are always read from XML
    // attributes.
    super(context, attrs);
    // apply custom fonts and text styles to views from the XML
    AndroidUtils.applyCustomFont(context, attrs, this);
    AndroidUtils.applyCustomTextStyle(this, attrs);
  }
}
