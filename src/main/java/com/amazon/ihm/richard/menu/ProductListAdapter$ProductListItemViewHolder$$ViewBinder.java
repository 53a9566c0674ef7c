/*
 * Fills the six view fields of a product row holder from the row layout by id, then clears them on
 * unbind. A holder must be bound before its views are used. After unbind it no longer refers to
 * any of the row's views.
 */
package com.amazon.ihm.richard.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class ProductListAdapter$ProductListItemViewHolder$$ViewBinder<T extends ProductListAdapter.ProductListItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each findRequiredView call throws, naming the quoted field, when the id is absent. castView
    // then converts the found View to the field's declared type. A layout missing any of these six
    // ids therefore cannot be bound, and binding stops at the first missing one.
    view = finder.findRequiredView(source, R.id.image, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.image, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.brand, "field 'brandView'");
    target.brandView = finder.castView(view, R.id.brand, "field 'brandView'");
    view = finder.findRequiredView(source, R.id.key_ingredients, "field 'keyIngredientsView'");
    target.keyIngredientsView = finder.castView(view, R.id.key_ingredients, "field 'keyIngredientsView'");
    view = finder.findRequiredView(source, R.id.strikethrough_price, "field 'strikethroughPriceView'");
    target.strikethroughPriceView = finder.castView(view, R.id.strikethrough_price, "field 'strikethroughPriceView'");
    view = finder.findRequiredView(source, R.id.current_price, "field 'currentPriceView'");
    target.currentPriceView = finder.castView(view, R.id.current_price, "field 'currentPriceView'");
  }

  @Override
  public void unbind(T target) {
    // All six fields are nulled, matching every field bind assigned.
    target.imageView = null;
    target.titleView = null;
    target.brandView = null;
    target.keyIngredientsView = null;
    target.strikethroughPriceView = null;
    target.currentPriceView = null;
  }
}
