/*
 * Wires FailedPaymentViewHolder to its layout: bind finds the message text view and the button
 * under source, stores the text view in the target's field and routes button clicks to
 * onButtonClick; unbind clears the field.
 */
package com.amazon.ihm.richard.pasttrips;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

public class FailedPaymentViewHolder$$ViewBinder<T extends FailedPaymentViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string names the member in the error raised when the id is absent from
        // the layout.
        view = finder.findRequiredView(source, R.id.payment_message_text, "field 'messageText'");
        target.messageText = finder.castView(view, R.id.payment_message_text, "field 'messageText'");
        view = finder.findRequiredView(source, R.id.payment_message_button, "method 'onButtonClick'");
        // A debouncing listener collapses rapid repeat taps, so one burst of clicks starts the
        // activity only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onButtonClick();
            }
        });
    }

    /**
     * Only the field is cleared; the listener stays attached to the button view.
     */
    @Override public void unbind(T target) {
        target.messageText = null;
    }
}
