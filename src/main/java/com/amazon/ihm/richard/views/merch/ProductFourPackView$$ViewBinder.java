/*
 * Looks up the title view, the link view and the four product image views by resource id in the
 * given source and casts each to the type of the matching ProductFourPackView field. Each lookup
 * is a required one. unbind sets the same three fields back to null so the target stops holding
 * the views.
 */
package com.amazon.ihm.richard.views.merch;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class ProductFourPackView$$ViewBinder<T extends com.amazon.ihm.richard.views.merch.ProductFourPackView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.link, "field 'linkView'");
    target.linkView = finder.castView(view, R.id.link, "field 'linkView'");
    // The ids are listed from product_1 to product_4, so array index i is the slot that
    // setProducts fills with products.get(i).
    target.productImageViews = ButterKnife.Finder.arrayOf(
        finder.<ImageView>findRequiredView(source, R.id.product_1, "field 'productImageViews'"), 
        finder.<ImageView>findRequiredView(source, R.id.product_2, "field 'productImageViews'"), 
        finder.<ImageView>findRequiredView(source, R.id.product_3, "field 'productImageViews'"), 
        finder.<ImageView>findRequiredView(source, R.id.product_4, "field 'productImageViews'"));
  }

  @Override
  public void unbind(T target) {
    target.titleView = null;
    target.linkView = null;
    target.productImageViews = null;
  }
}
