/*
 * Looks up six child views of a FeaturedProductView by resource id, casts each to its field's type
 * and assigns it; unbind nulls the same six fields. Every lookup is required, so a layout missing
 * any of these ids makes bind fail before the later fields are set.
 */
package com.amazon.ihm.richard.views.merch;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class FeaturedProductView$$ViewBinder<T extends FeaturedProductView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.image, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.price, "field 'priceView'");
    target.priceView = finder.castView(view, R.id.price, "field 'priceView'");
    view = finder.findRequiredView(source, R.id.strikethrough_price, "field 'strikethroughPriceView'");
    target.strikethroughPriceView = finder.castView(view, R.id.strikethrough_price, "field 'strikethroughPriceView'");
    view = finder.findRequiredView(source, R.id.link, "field 'linkView'");
    target.linkView = finder.castView(view, R.id.link, "field 'linkView'");
    // Cast to ViewGroup; this is the container whose layout rules and padding setImageLocation
    // rewrites.
    view = finder.findRequiredView(source, R.id.product_info_container, "field 'productInfoContainer'");
    target.productInfoContainer = finder.castView(view, R.id.product_info_container, "field 'productInfoContainer'");
  }

  /**
   * Once the references are cleared, the target's setters must not be called until it is bound
   * again.
   */
  @Override public void unbind(T target) {
    target.imageView = null;
    target.titleView = null;
    target.priceView = null;
    target.strikethroughPriceView = null;
    target.linkView = null;
    target.productInfoContainer = null;
  }
}
