/*
 * ButterKnife ViewBinder for PaymentActionsView: bind finds the required payment_confirm and
 * payment_cancel views and casts them into confirmButton and cancelButton, and unbind nulls both.
 * Each lookup is required, so a layout missing either view fails when binding runs.
 */
package com.amazon.ihm.richard.payments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class PaymentActionsView$$ViewBinder<T extends com.amazon.ihm.richard.payments.PaymentActionsView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.payment_confirm, "field 'confirmButton'");
    target.confirmButton = finder.castView(view, R.id.payment_confirm, "field 'confirmButton'");
    view = finder.findRequiredView(source, R.id.payment_cancel, "field 'cancelButton'");
    target.cancelButton = finder.castView(view, R.id.payment_cancel, "field 'cancelButton'");
  }

  @Override public void unbind(T target) {
    target.confirmButton = null;
    target.cancelButton = null;
  }
}
