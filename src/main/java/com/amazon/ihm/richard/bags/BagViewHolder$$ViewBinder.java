/*
 * Connects one bag row's views to its BagViewHolder. bind finds each view by id, casts it to the
 * field's type and stores it. It also hooks debounced click listeners on the increment and
 * decrement buttons to incrementClick and decrementClick. The accessibility overlay is stored as a
 * plain View without a cast. unbind sets all seven fields back to null. BagViewHolder's
 * constructor calls ButterKnife.bind, so these fields are filled before the holder first uses
 * them.
 */
package com.amazon.ihm.richard.bags;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.TextViewWithFont;

public class BagViewHolder$$ViewBinder<T extends BagViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.bag_title, "field 'bagName'");
    target.bagName = finder.<TextViewWithFont>castView(view, R.id.bag_title, "field 'bagName'");
    view = finder.findRequiredView(source, R.id.bag_price, "field 'bagPrice'");
    target.bagPrice = finder.<TextViewWithFont>castView(view, R.id.bag_price, "field 'bagPrice'");
    view = finder.findRequiredView(source, R.id.bag_image, "field 'bagImage'");
    target.bagImage = finder.<ImageView>castView(view, R.id.bag_image, "field 'bagImage'");
    view = finder.findRequiredView(source, R.id.bags_quantity, "field 'bagQuantity'");
    target.bagQuantity = finder.<TextViewWithFont>castView(view, R.id.bags_quantity, "field 'bagQuantity'");
    // The description names both the field and the method, since this one view is stored as
    // incrementButton and also receives the click listener.
    view = finder.findRequiredView(source, R.id.bags_button_increment, "field 'incrementButton' and method 'incrementClick'");
    target.incrementButton = finder.<TextViewWithFont>castView(view, R.id.bags_button_increment, "field 'incrementButton'");
    // DebouncingOnClickListener drops rapid repeated taps, so a quick double tap does not change
    // the count twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.incrementClick();
      }
    });
    view = finder.findRequiredView(source, R.id.bags_button_decrement, "field 'decrementButton' and method 'decrementClick'");
    target.decrementButton = finder.<TextViewWithFont>castView(view, R.id.bags_button_decrement, "field 'decrementButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.decrementClick();
      }
    });
    // The overlay is a plain View, so it is assigned directly with no cast.
    view = finder.findRequiredView(source, R.id.bag_image_title_price_accessibility_overlay, "field 'accessibilityOverlay'");
    target.accessibilityOverlay = view;
  }

  @Override public void unbind(T target) {
    target.bagName = null;
    target.bagPrice = null;
    target.bagImage = null;
    target.bagQuantity = null;
    target.incrementButton = null;
    target.decrementButton = null;
    target.accessibilityOverlay = null;
  }
}
