package com.amazon.ihm.richard.payments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.R;

/**
 * View with the confirm and cancel buttons for payment preference actions.
 */
public class PaymentActionsView extends LinearLayout {
    @Bind(R.id.payment_confirm) Button confirmButton;
    @Bind(R.id.payment_cancel) TextView cancelButton;

    /**
     * All three constructors share initialize, so the view behaves the same whether it is created
     * in code or from XML.
     */
    public PaymentActionsView(final Context context) {
        super(context);
        initialize(context);
    }

    public PaymentActionsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PaymentActionsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Initialize the view, including inflation and binding.
     * @param context the Context for inflating the layout
     */
    private void initialize(@NonNull final Context context) {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.payment_preference_actions, this);
        // Binding must come after inflation, because the buttons only exist once the layout is
        // inflated into this view.
        ButterKnife.bind(this);
    }

    /**
     * Sets the confirm button text.
     * @param resourceId The resource ID of the new text
     */
    public void setConfirmButtonText(@StringRes final int resourceId) {
        // Views may only be changed on the main thread, so this check runs before the button is
        // touched.
        StricterMode.expectMainThread();
        confirmButton.setText(resourceId);
    }

    /**
     * Sets the cancel button text.
     * @param resourceId The resource ID of the new text
     */
    public void setCancelButtonText(@StringRes final int resourceId) {
        StricterMode.expectMainThread();
        cancelButton.setText(resourceId);
    }

    /**
     * Set callbacks for buttons.
     * @param confirmCardCallback callback to call if confirm button is pressed; or null
     * @param onCancelSetupCallback callback to call if cancel button is pressed; or null
     */
    public void setCallbacks(final PaymentManagementInterface.ConfirmationCallback confirmCardCallback, final PaymentPreferenceFragment.OnCancelSetupCallback onCancelSetupCallback) {
        // A null callback clears the listener, so a callback set earlier stops firing.
        StricterMode.expectMainThread();
        if (confirmCardCallback != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            confirmCardCallback.call();
                        }
                    }
            );
        } else {
            confirmButton.setOnClickListener(null);
        }

        if (onCancelSetupCallback != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The cancel callback receives the clicked view. The confirm callback
                            // takes no arguments.
                            onCancelSetupCallback.call(v);
                        }
                    }
            );
        } else {
            cancelButton.setOnClickListener(null);
        }
    }

    /**
     * Sets visibility of the cancel button.
     * @param isVisible true if the cancel button is visible, false otherwise
     */
    public void setIsCancelButtonVisible(final boolean isVisible) {
        StricterMode.expectMainThread();
        // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
        cancelButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables/Disables the confirm button
     * @param isEnabled Sets whether the button is clickable
     */
    public void setIsConfirmButtonEnabled(final boolean isEnabled) {
        StricterMode.expectMainThread();
        // The text colour is switched together with the enabled state so that a disabled button
        // also looks dimmed.
        if (isEnabled) {
            confirmButton.setTextColor(ContextCompat.getColor(getContext(), R.color.base));
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setTextColor(ContextCompat.getColor(getContext(), R.color.dimmed_text));
            confirmButton.setEnabled(false);
        }
    }
}
