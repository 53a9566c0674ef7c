/*
 * Wraps an EditText and a counter TextView in a vertical LinearLayout. An InputFilter limits the
 * text length, and the counter and its accessibility description show the current length against
 * maxLength. initialize inflates the layout, applies a default limit of 500, and then attaches a
 * watcher that refreshes the counter and the activated state after each edit.
 */
package com.amazon.ihm.richard.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.DefaultTextWatcher;

public class EditTextWithCharacterCount extends LinearLayout {

    private EditText feedbackContentView;
    private TextView characterCountView;
    private String charLimitHint;
    private String charLimitAnnouncement;
    private int maxLength;
    private AccessibilityHelper accessibilityHelper;

    public EditTextWithCharacterCount(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public EditTextWithCharacterCount(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Replaces any filters on the inner EditText with a single length filter, rebuilds the
     * accessibility announcement from charLimitHint and refreshes the counter. The views and
     * charLimitHint must already be loaded by initialize.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        feedbackContentView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});

        charLimitAnnouncement = String.format(charLimitHint, maxLength);

        accessibilityHelper.setInactiveViewAnnouncement(feedbackContentView, charLimitAnnouncement);
        updateCharacterCount();
    }

    public CharSequence getText() {
        return feedbackContentView.getText();
    }

    public void setText(CharSequence text) {
        feedbackContentView.setText(text);
    }

    public void setHint(int resId) {
        feedbackContentView.setHint(resId);
    }

    /**
     * The caller's watcher is added alongside the internal counter watcher, not in its place.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        feedbackContentView.addTextChangedListener(watcher);
    }

    private void initialize(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.edit_text_with_character_count, this);
        accessibilityHelper = ((RichardApplication) context.getApplicationContext()).getAccessibilityHelper();

        feedbackContentView = ButterKnife.findById(this, R.id.edit_text_content);
        characterCountView = ButterKnife.findById(this, R.id.edit_text_characters_remaining);
        // Loaded before setMaxLength, which formats this string with the limit.
        charLimitHint = context.getString(R.string.characters_remaining_feedback_hint);

        setMaxLength(500);
        updateCharacterCount();

        // Set content view watcher to update character count view w/in the layout
        feedbackContentView.addTextChangedListener(new CharacterCountHandler());
    }

    /**
     * Marks the EditText as activated while it holds at least one character, so activated-state
     * styling can react to it. Clearing the field deactivates it again.
     */
    private class CharacterCountHandler extends DefaultTextWatcher {

        @Override
        public void afterTextChanged(Editable newEditable) {
            final int usedCharacters = updateCharacterCount();
            final boolean isUsed = usedCharacters > 0;
            feedbackContentView.setActivated(isUsed);
        }
    }

    /*
       Update the character count view and return current count of characters
     */
    private int updateCharacterCount() {
        // Holds the length of the current text, not the characters left. For example, with "hello"
        // and the default limit, the counter is formatted with 5 and 500.
        final int charactersRemaining = feedbackContentView.getText().length();
        characterCountView.setText(getResources().getString(R.string.characters_remaining,
                charactersRemaining, maxLength));
        characterCountView.setContentDescription(String.format(getResources()
                    .getString(R.string.characters_remaining_accessibility), charactersRemaining, maxLength));
        return charactersRemaining;
    }
}
