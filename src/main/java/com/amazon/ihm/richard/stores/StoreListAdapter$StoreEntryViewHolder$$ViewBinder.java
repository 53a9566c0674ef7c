/*
 * Binds a store entry row: the name view goes into storeName and three hour views go into the
 * storeHours array, and unbind nulls both fields.
 */
package com.amazon.ihm.richard.stores;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.amazon.ihm.richard.R;

public class StoreListAdapter$StoreEntryViewHolder$$ViewBinder<T extends StoreListAdapter.StoreEntryViewHolder> implements ViewBinder<T> {
  @Override public void bind(Finder finder,final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.store_name, "field 'storeName'");
    target.storeName = finder.castView(view, R.id.store_name, "field 'storeName'");
    // The array order store_hours, store_hours_2, store_hours_3 decides which line of a store's
    // default hours each view shows, because bindStoreHours fills the views by index.
    target.storeHours = Finder.arrayOf(new TextView[] {
        finder.<TextView>findRequiredView(source, R.id.store_hours, "field 'storeHours'"),
        finder.<TextView>findRequiredView(source, R.id.store_hours_2, "field 'storeHours'"),
        finder.<TextView>findRequiredView(source, R.id.store_hours_3, "field 'storeHours'")});
  }

  @Override public void unbind(T target) {
    target.storeName = null;
    target.storeHours = null;
  }
}
