/*
 * Copies the fragment's four view references out of an inflated layout and clears them again. bind
 * looks up each view by resource id as required and casts it to the field's type, naming the field
 * when a view is missing or of the wrong type.
 */
package com.amazon.ihm.richard.payments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class PaymentPreferenceFragment$$ViewBinder<T extends PaymentPreferenceFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.content_container, "field 'contentContainer'");
    target.contentContainer = view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = (RecyclerView) finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.payment_actions, "field 'paymentActionsView'");
    target.paymentActionsView = (PaymentActionsView) finder.castView(view, R.id.payment_actions, "field 'paymentActionsView'");
  }

  /**
   * ButterKnife.unbind in the fragment's onDestroyView reaches this method, and the fragment's
   * null checks on these fields then see that no view is bound.
   */
  @Override
  public void unbind(final T target) {
    target.progressBar = null;
    target.contentContainer = null;
    target.recyclerView = null;
    target.paymentActionsView = null;
  }
}
