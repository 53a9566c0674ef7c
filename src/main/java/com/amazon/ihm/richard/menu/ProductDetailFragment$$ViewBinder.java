/*
 * Connects the eleven view fields of a ProductDetailFragment to the views with matching resource
 * ids in a layout, and clears them again. bind looks each id up in the source through the finder,
 * which fails with the quoted field description when the id is absent, and then casts the view to
 * the field's type. unbind sets the same fields to null so the fragment holds no views once its
 * layout is torn down.
 */
package com.amazon.ihm.richard.menu;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class ProductDetailFragment$$ViewBinder<T extends ProductDetailFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * ButterKnife.bind(this, V) in the fragment's onCreateView supplies the inflated layout as
   * source. Each pair of lines reuses the local view for one field, so if an id is missing,
   * binding stops at that field: earlier fields stay assigned and later ones are left untouched.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.modal_close_button, "field 'closeButton'");
    target.closeButton = finder.castView(view, R.id.modal_close_button, "field 'closeButton'");
    view = finder.findRequiredView(source, R.id.image, "field 'zoomableImageView'");
    target.zoomableImageView = finder.castView(view, R.id.image, "field 'zoomableImageView'");
    view = finder.findRequiredView(source, R.id.loading_spinner, "field 'loadingSpinner'");
    target.loadingSpinner = finder.castView(view, R.id.loading_spinner, "field 'loadingSpinner'");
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
    view = finder.findRequiredView(source, R.id.grouping_container, "field 'groupingContainer'");
    target.groupingContainer = finder.castView(view, R.id.grouping_container, "field 'groupingContainer'");
    view = finder.findRequiredView(source, R.id.grouping_background, "field 'groupingBackground'");
    target.groupingBackground = finder.castView(view, R.id.grouping_background, "field 'groupingBackground'");
    view = finder.findRequiredView(source, R.id.grouping_text, "field 'groupingText'");
    target.groupingText = finder.castView(view, R.id.grouping_text, "field 'groupingText'");
  }

  /**
   * Reached through ButterKnife.unbind in onDestroyView, and clears exactly the fields that bind
   * assigns, so any field added to bind needs a matching null here.
   */
  @Override public void unbind(T target) {
    target.closeButton = null;
    target.zoomableImageView = null;
    target.loadingSpinner = null;
    target.titleView = null;
    target.brandView = null;
    target.keyIngredientsView = null;
    target.strikethroughPriceView = null;
    target.currentPriceView = null;
    target.groupingContainer = null;
    target.groupingBackground = null;
    target.groupingText = null;
  }
}
