/*
 * Looks up the categories fragment's empty-state image, progress bar and recycler view by id in
 * the inflated layout, requires each to be present, assigns them to the fragment's fields, and
 * nulls all three again on unbind so no destroyed views stay referenced.
 */
package com.amazon.ihm.richard.menu;

import android.view.View;

import com.amazon.ihm.richard.R;

public class CategoriesFragment$$ViewBinder<T extends com.amazon.ihm.richard.menu.CategoriesFragment> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(butterknife.ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.line_empty_image, "field 'categoryPlaceholder'");
    target.categoryPlaceholder = finder.castView(view, R.id.line_empty_image, "field 'categoryPlaceholder'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
  }

  @Override public void unbind(T target) {
    target.categoryPlaceholder = null;
    target.progressBar = null;
    target.recyclerView = null;
  }
}
