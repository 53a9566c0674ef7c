/*
 * Inflates its own layout into itself and binds the four child views with ButterKnife. When
 * created from XML, it fills them from the InterstitialView styled attributes. The setters let
 * code replace the title, body and button text with string resources and set the button's click
 * handler.
 */
package com.amazon.ihm.richard.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

/**
 * The view simply allows setting the title, the body, the primary button text and an image (at the bottom).
 * The button does not have a default action, so an action must be provided by calling
 * {@link #setOnPrimaryButtonClickListener(android.view.View.OnClickListener)}
 */
public class InterstitialView extends LinearLayout {

    @Bind(R.id.interstitial_title) TextView title;
    @Bind(R.id.interstitial_body) TextView body;
    @Bind(R.id.interstitial_primary_button) Button primaryButton;
    @Bind(R.id.bottom_image) ImageView bottomImage;

    public InterstitialView(Context context) {
        super(context);
        // Without an AttributeSet no texts or image are applied, so the views show only what the
        // layout defines until the setters are called.
        init(context, null);
    }

    public InterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void setTitle(int titleResId) {
        title.setText(titleResId);
    }

    public void setBody(int bodyResId) {
        body.setText(bodyResId);
    }

    public void setPrimaryButtonTitle(int primaryButtonTitle) {
        primaryButton.setText(primaryButtonTitle);
    }

    public void setOnPrimaryButtonClickListener(View.OnClickListener listener) {
        primaryButton.setOnClickListener(listener);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.interstitial_view, this);
        // Has to follow inflate, since the views it looks up only exist once the layout has been
        // added to this view.
        ButterKnife.bind(this);
        processAttributes(attrs);
    }

    private void processAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.InterstitialView);
        // Attributes are read by raw index into the styleable array: 3 is the title, 0 the body, 2
        // the button text and 1 the image. These indexes must match the entry order of
        // R.styleable.InterstitialView, and a missing attribute gives null.
        final String titleText = styledAttributes.getString(3);
        final String bodyText = styledAttributes.getString(0);
        final String buttonText = styledAttributes.getString(2);
        final Drawable bottomImageDrawable = styledAttributes.getDrawable(1);
        styledAttributes.recycle();

        title.setText(titleText);
        body.setText(bodyText);
        primaryButton.setText(buttonText);
        bottomImage.setImageDrawable(bottomImageDrawable);
    }
}
