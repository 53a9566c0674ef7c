/*
 * A vertical, centered LinearLayout that shows a label over an icon, styled from XML attributes.
 * Both constructors go through initialize, which sets orientation, gravity and padding, inflates
 * the child layout, and finds the text and icon views. Only after that are the attributes applied,
 * because processAttributes writes into those two views.
 */
package com.amazon.ihm.richard.pasttrips;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class ReceiptProductActionView extends LinearLayout {
    private TextView textView;
    private ImageView imageView;

    public ReceiptProductActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public ReceiptProductActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.default_margin);
        setPadding(padding, padding, padding, padding);

        // Passing this as the root attaches the inflated children directly to this layout.
        inflate(context, R.layout.receipt_product_action_view, this);
        textView = (TextView) ButterKnife.findById(this, R.id.text);
        imageView = (ImageView) ButterKnife.findById(this, R.id.icon);

        // With no AttributeSet, the label, colour and icon stay as the inflated layout defines
        // them.
        if (attrs != null) {
            processAttributes(context, attrs);
        }
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ReceiptProductActionView);

        // Attributes are read by their index in the ReceiptProductActionView styleable array. A
        // missing label gives null, which clears the text, and a missing colour falls back to
        // black.
        String buttonLabel = array.getString(2);
        textView.setText(buttonLabel);

        int textColor = array.getColor(1, Color.BLACK);
        textView.setTextColor(textColor);

        Drawable drawable = array.getDrawable(0);
        imageView.setImageDrawable(drawable);

        // Recycling returns the TypedArray for reuse, so every read must come before this call.
        array.recycle();
    }
}
