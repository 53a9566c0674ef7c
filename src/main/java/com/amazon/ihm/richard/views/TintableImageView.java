/*
 * On API levels below 21, the tint is kept in imageTintList and applied by wrapping the current
 * drawable with DrawableCompat. setImageDrawable applies it again, so later images stay tinted. On
 * 21 and above the field stays null, so nothing is reapplied here.
 */
package com.amazon.ihm.richard.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.amazon.ihm.richard.R;

/**
 * Allows image color tint to be specified via a style attribute
 * in API levels < 21 (i.e. before ImageView had a tint built-in).
 * In API levels >= 21, delegates setting tint to super implementation.
 */
public class TintableImageView extends AppCompatImageView {
  /**
   * Only assigned below API 21. When non-null, it must be applied again every time the drawable
   * changes.
   */
  private ColorStateList imageTintList;

  public TintableImageView(final Context context,
                           final AttributeSet attrs) {
    super(context, attrs);
    if (attrs != null) {
      final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView);
      // Reads the first attribute of the TintableImageView styleable; when it is absent the result
      // is null and no tint is set.
      final ColorStateList tintList = array.getColorStateList(0);
      array.recycle();
      if (tintList != null) {
        setImageTintList(tintList);
      }
    }
  }

  @Override
  public void setImageTintList(final ColorStateList tint) {
    if (Build.VERSION.SDK_INT >= 21) {
      super.setImageTintList(tint);
    } else {
      imageTintList = tint;
      final Drawable drawable = getDrawable();
      if (drawable != null) {
        final Drawable drawableWrapper = DrawableCompat.wrap(drawable);
        // mutate stops the tint from spreading to other drawables that share this state. Calling
        // super.setImageDrawable avoids re-entering the override and looping.
        DrawableCompat.setTintList(drawableWrapper.mutate(), this.imageTintList);
        super.setImageDrawable(drawableWrapper);
      }
    }
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    if (this.imageTintList != null) {
      this.setImageTintList(this.imageTintList);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Redraws when the view state changes, so a state-dependent tint list can show its new color.
    invalidate();
  }

}
