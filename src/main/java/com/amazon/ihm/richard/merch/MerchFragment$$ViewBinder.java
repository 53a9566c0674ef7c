/*
 * Binds the two views MerchFragment reads, the widget container and the progress bar, from the
 * inflated layout by resource ID, and clears both fields on unbind.
 */
package com.amazon.ihm.richard.merch;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class MerchFragment$$ViewBinder<T extends com.amazon.ihm.richard.merch.MerchFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A required lookup fails when the ID is absent from the layout; the quoted string names the
    // target field in that failure.
    view = finder.findRequiredView(source, R.id.widget_container, "field 'widgetContainer'");
    target.widgetContainer = finder.castView(view, R.id.widget_container, "field 'widgetContainer'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
  }

  @Override public void unbind(final T target) {
    target.widgetContainer = null;
    target.progressBar = null;
  }
}
