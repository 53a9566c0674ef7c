/*
 * Binds three views of a BagFabView by resource id into its package-private fields, and clears
 * them again on unbind.
 */
package com.amazon.ihm.richard.views;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class BagFabView$$ViewBinder<T extends BagFabView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given field description if the id is absent from source;
    // castView then converts the view to the field's type.
    view = finder.findRequiredView(source, R.id.fab_bags_button, "field 'floatingActionButton'");
    target.floatingActionButton = finder.castView(view, R.id.fab_bags_button, "field 'floatingActionButton'");
    view = finder.findRequiredView(source, R.id.fab_progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.fab_progress, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.fab_tool_tip, "field 'tooltip'");
    target.tooltip = finder.castView(view, R.id.fab_tool_tip, "field 'tooltip'");
  }

  /**
   * Nulls every bound field so the target no longer holds the views after unbinding.
   */
  @Override public void unbind(final T target) {
    target.floatingActionButton = null;
    target.progressBar = null;
    target.tooltip = null;
  }
}
