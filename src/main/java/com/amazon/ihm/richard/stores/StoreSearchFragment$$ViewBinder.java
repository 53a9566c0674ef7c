/*
 * Attaches the fragment's R.id.list and R.id.progress_bar views to its list and progressBar
 * fields, and each lookup requires the view to exist in the layout; unbind clears both fields so
 * the fragment drops them once its view is gone.
 */
package com.amazon.ihm.richard.stores;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.amazon.ihm.richard.R;

public class StoreSearchFragment$$ViewBinder<T extends StoreSearchFragment> implements ViewBinder<T> {
  @Override public void bind(Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.list = finder.castView(view, R.id.list, "field 'list'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.list = null;
    target.progressBar = null;
  }
}
