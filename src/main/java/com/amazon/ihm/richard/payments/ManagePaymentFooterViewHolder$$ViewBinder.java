/*
 * ButterKnife ViewBinder for ManagePaymentFooterViewHolder: bind finds the required
 * payment_preference_manage_payment_cards view in the source and casts it into manageCardButton,
 * and unbind sets that field back to null so the holder stops referencing the view.
 */
package com.amazon.ihm.richard.payments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class ManagePaymentFooterViewHolder$$ViewBinder<T extends com.amazon.ihm.richard.payments.ManagePaymentFooterViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.payment_preference_manage_payment_cards, "field 'manageCardButton'");
    target.manageCardButton = finder.castView(view, R.id.payment_preference_manage_payment_cards, "field 'manageCardButton'");
  }

  @Override public void unbind(T target) {
    target.manageCardButton = null;
  }
}
