/*
 * Binds a ProductListFragment's progress bar and list fields to the views with the matching ids in
 * the given source, and sets both fields back to null on unbind.
 */
package com.amazon.ihm.richard.menu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

// Generated code from Butter Knife. Do not modify!
public class ProductListFragment$$ViewBinder<T extends ProductListFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView is used for both ids, so a layout missing either one fails here instead of
   * leaving a field null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'initialLoadProgressIndicator'");
    target.initialLoadProgressIndicator = finder.castView(view, R.id.progress_bar, "field 'initialLoadProgressIndicator'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
  }

  @Override public void unbind(T target) {
    target.initialLoadProgressIndicator = null;
    target.recyclerView = null;
  }
}
