/*
 * Replaces the Toolbar title with its own TextViewWithFont child, built from the same attributes,
 * so setTitle, setTitleTextColor and getTitle all act on that child. The constructor makes the
 * child a single ellipsized line and sets its title margins. It then applies title color, text and
 * size from the Toolbar and ToolbarWithFont styleables before adding the child.
 */
package com.amazon.ihm.richard.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.TextViewWithFont;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Toolbar} variant supporting custom title font as well as typical {@link Toolbar} features.
 */
public class ToolbarWithFont extends Toolbar {
    private final static Logger LOGGER = LoggerFactory.getLogger(ToolbarWithFont.class);

    /**
     * This field is null until it is assigned after super returns, so any override reached from
     * the super constructor sees null; that is why the title methods check for null.
     */
    private final TextViewWithFont titleView;

    public ToolbarWithFont(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        titleView = new TextViewWithFont(context, attrs);
        titleView.setIncludeFontPadding(false);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setLayoutParams(createTitleLayoutParams(context, attrs));
        // Applied only after titleView exists, so setTitle and setTitleTextColor reach the child
        // instead of being skipped by their null checks.
        processToolbarAttributes(context, attrs);
        processToolbarWithFontAttributes(context, attrs);
        addView(titleView);
    }

    @Override
    public void setTitle(CharSequence title) {
        // A title set while titleView is still null is dropped, not stored.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setTitleTextColor(int color) {
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    @Override
    public CharSequence getTitle() {
        if (titleView == null) {
            AndroidUtils.dCheck(LOGGER, "BUG(?): Super constructor called this method before we initialized titleView. Make sure it's safe to return null here.");
            // Null is returned only before titleView is assigned, during construction.
            return null;
        } else {
            return titleView.getText();

        }
    }

    private void processToolbarAttributes(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            // The numeric arguments are positions within the Toolbar styleable, so they depend on
            // that styleable's attribute order.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Toolbar);
            // title text color
            if (array.hasValue(28)) {
                setTitleTextColor(array.getColor(28, 0));
            }
            // title
            if (array.hasValue(20)) {
                setTitle(array.getString(20));
            }
            array.recycle();
        }
    }

    private void processToolbarWithFontAttributes(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ToolbarWithFont);
            // title text size
            if (array.hasValue(1)) {
                int size = array.getDimensionPixelSize(1, 0);
                // The pixel unit matters because the size is already in pixels, so it is not
                // scaled a second time.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            array.recycle();
        }
    }

    private Toolbar.LayoutParams createTitleLayoutParams(final Context context, final AttributeSet attrs) {
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if (attrs != null) {
            // unpack the title margin values
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Toolbar);

            // Each side falls back to the shared margin, which itself defaults to 0. Example: a
            // shared margin of 16px with only the start margin set to 8px gives start 8, top 16,
            // end 16, bottom 16.
            int defaultMargin = a.getDimensionPixelSize(26, 0);
            int marginStart = a.getDimensionPixelSize(24, defaultMargin);
            int marginTop = a.getDimensionPixelSize(25, defaultMargin);
            int marginEnd = a.getDimensionPixelSize(23, defaultMargin);
            int marginBottom = a.getDimensionPixelSize(22, defaultMargin);

            a.recycle();

            // setMargins takes left, top, right, bottom, so the start and end values are applied
            // as left and right whatever the layout direction.
            layoutParams.setMargins(marginStart, marginTop, marginEnd, marginBottom);
        }
        return layoutParams;
    }
}
