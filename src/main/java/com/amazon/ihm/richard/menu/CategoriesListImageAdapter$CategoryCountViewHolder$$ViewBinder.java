/*
 * Wires the header holder's subcategoryCountView to the item_count view and clears it on unbind.
 */
package com.amazon.ihm.richard.menu;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

// Generated code from Butter Knife. Do not modify!
public class CategoriesListImageAdapter$CategoryCountViewHolder$$ViewBinder<T extends CategoriesListImageAdapter.CategoryCountViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an exception naming the field if the layout lacks item_count,
    // rather than leaving the field null.
    view = finder.findRequiredView(source, R.id.item_count, "field 'subcategoryCountView'");
    target.subcategoryCountView = finder.castView(view, R.id.item_count, "field 'subcategoryCountView'");
  }

  @Override public void unbind(T target) {
    target.subcategoryCountView = null;
  }
}
