/*
 * Connects the weblab list view from the layout to
 * WeblabDebugSettingsFragment.weblabListRecyclerView and clears that field on unbind.
 */
package com.amazon.ihm.richard.debug;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class WeblabDebugSettingsFragment$$ViewBinder<T extends WeblabDebugSettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view_weblab_list, "field 'weblabListRecyclerView'");
    // castView checks that the view matches the field's type and reports the quoted field name if
    // it does not.
    target.weblabListRecyclerView = finder.castView(view, R.id.recycler_view_weblab_list, "field 'weblabListRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.weblabListRecyclerView = null;
  }
}
