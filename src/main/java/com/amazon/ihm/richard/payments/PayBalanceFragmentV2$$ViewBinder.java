/*
 * Binds the four view fields of a PayBalanceFragmentV2 to views in an inflated layout through
 * ButterKnife's finder, and clears them again on unbind.
 */
package com.amazon.ihm.richard.payments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class PayBalanceFragmentV2$$ViewBinder<T extends PayBalanceFragmentV2> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up as required, so a missing id fails here with the quoted field name in
   * the message; castView converts to the field's declared type, while contentContainer stays a
   * plain View.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.content_container, "field 'contentContainer'");
    target.contentContainer = view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.payment_actions, "field 'paymentActionsView'");
    target.paymentActionsView = finder.castView(view, R.id.payment_actions, "field 'paymentActionsView'");
  }

  @Override public void unbind(T target) {
    target.progressBar = null;
    target.contentContainer = null;
    target.recyclerView = null;
    target.paymentActionsView = null;
  }
}
