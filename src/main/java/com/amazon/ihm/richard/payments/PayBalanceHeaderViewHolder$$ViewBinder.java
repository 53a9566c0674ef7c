/*
 * ButterKnife ViewBinder for PayBalanceHeaderViewHolder, reached through the ButterKnife.bind call
 * in its constructor. bind finds the required payment_failure_summary and purchases views and
 * casts them into paymentFailureSummary and orderList, and unbind nulls both fields. Each lookup
 * is required, so a layout missing either view fails at bind time.
 */
package com.amazon.ihm.richard.payments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class PayBalanceHeaderViewHolder$$ViewBinder<T extends com.amazon.ihm.richard.payments.PayBalanceHeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.payment_failure_summary, "field 'paymentFailureSummary'");
    target.paymentFailureSummary = finder.castView(view, R.id.payment_failure_summary, "field 'paymentFailureSummary'");
    view = finder.findRequiredView(source, R.id.purchases, "field 'orderList'");
    target.orderList = finder.castView(view, R.id.purchases, "field 'orderList'");
  }

  @Override public void unbind(T target) {
    target.paymentFailureSummary = null;
    target.orderList = null;
  }
}
