/*
 * Horizontal row inflated from toggle_view, holding a label, a secondary label hidden when empty,
 * a toggle button and a progress bar used as a loading indicator. Both constructors bind those
 * child views before applying layout attributes, and every setter relies on that binding.
 * setIsLoading only acts once the indicator has been enabled.
 */
package com.amazon.ihm.richard.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class ToggleView extends LinearLayout {

    /**
     * Values of the loading-indicator layout attribute; only 1 turns the indicator on.
     */
    public static final int LOADING_INDICATOR_DISABLE = 0;
    public static final int LOADING_INDICATOR_ENABLE = 1;
    private TextView textView;
    private TextView secondaryTextView;
    private ToggleButton toggleButton;
    private ProgressBar progressBar;
    private int enableLoadingIndicator;

    public ToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attributes) {
        setOrientation(HORIZONTAL);
        // Inflates into this view itself, so the lookups below search this view's own descendants.
        inflate(context, R.layout.toggle_view, this);

        textView = (TextView) ButterKnife.findById(this, R.id.text_view);
        toggleButton = (ToggleButton) ButterKnife.findById(this, R.id.toggle_button);
        secondaryTextView = (TextView) ButterKnife.findById(this, R.id.secondary_text_view);
        progressBar = (ProgressBar) ButterKnife.findById(this, R.id.progress_bar);

        if (attributes != null) {
            processAttributes(context, attributes);
        }
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ToggleView);

        // Read by index, which relies on the order of the ToggleView styleable: 0 text, 1 loading
        // indicator, 2 secondary text.
        String text = array.getString(0);
        String secondaryText = array.getString(2);
        final int enableLoadingIndicator = array.getInt(
                1,
                LOADING_INDICATOR_DISABLE);

        setText(text);
        setSecondaryText(secondaryText);
        // Any attribute value other than 1, including a missing one, disables the indicator.
        setEnableLoadingIndicator(enableLoadingIndicator == LOADING_INDICATOR_ENABLE);

        array.recycle();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setSecondaryText(CharSequence text) {
        secondaryTextView.setText(text);

        // Null and empty text both hide the label with GONE, so it takes no space in the row.
        if (text == null || android.text.TextUtils.isEmpty(text)) {
            secondaryTextView.setVisibility(GONE);
        } else {
            secondaryTextView.setVisibility(VISIBLE);
        }
    }

    public void setIsLoading(boolean isLoading) {
        // Ignored while the indicator is disabled, so the bar stays GONE; when enabled, not
        // loading uses INVISIBLE to keep its space.
        if (this.enableLoadingIndicator == LOADING_INDICATOR_ENABLE) {
            progressBar.setVisibility(isLoading ? VISIBLE : INVISIBLE);
        }
    }

    public boolean isLoading() {
        // Reads the bar's visibility, so this is false whenever the indicator is disabled.
        return progressBar.getVisibility() == VISIBLE;
    }

    public void setEnableLoadingIndicator(final boolean enable) {
        this.enableLoadingIndicator = enable ? LOADING_INDICATOR_ENABLE : LOADING_INDICATOR_DISABLE;

        // if the progress bar will not be used, it should not be layed out. Otherwise, it should
        // have a place in the layout - just hidden when not used.
        progressBar.setVisibility(enable ? INVISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Forwards the state to the toggle button, because a layout's own enabled flag does not
        // reach its children.
        toggleButton.setEnabled(enabled);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public CharSequence getSecondaryText() {
        return secondaryTextView.getText();
    }

    public int getSecondaryTextVisibility() {
        return secondaryTextView.getVisibility();
    }

    public void setChecked(boolean checked) {
        toggleButton.setChecked(checked);
    }

    public boolean isChecked() {
        return toggleButton.isChecked();
    }
}
