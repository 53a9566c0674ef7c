/*
 * Attaches the R.id.label view of the no-nearby-stores row to the holder's label field, which
 * findRequiredView requires to exist in the layout; unbind clears the field again.
 */
package com.amazon.ihm.richard.stores;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.amazon.ihm.richard.R;

public class StoreListAdapter$NoNearbyStoresViewHolder$$ViewBinder<T extends StoreListAdapter.NoNearbyStoresViewHolder> implements ViewBinder<T> {
  @Override public void bind(Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.label, "field 'label'");
    target.label = finder.castView(view, R.id.label, "field 'label'");
  }

  @Override public void unbind(T target) {
    target.label = null;
  }
}
