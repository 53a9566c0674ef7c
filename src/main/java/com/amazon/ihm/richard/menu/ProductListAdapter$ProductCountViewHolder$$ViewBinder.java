/*
 * Looks up the view with id item_count in the source and stores it in the header holder's
 * productCountView field, and unbind sets that field back to null. Binding throws if the layout
 * lacks that id.
 */
package com.amazon.ihm.richard.menu;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class ProductListAdapter$ProductCountViewHolder$$ViewBinder<T extends ProductListAdapter.ProductCountViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_count, "field 'productCountView'");
    target.productCountView = finder.castView(view, R.id.item_count, "field 'productCountView'");
  }

  @Override
  public void unbind(T target) {
    target.productCountView = null;
  }
}
