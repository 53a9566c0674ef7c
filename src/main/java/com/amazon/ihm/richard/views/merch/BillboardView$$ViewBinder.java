/*
 * Finds the required image view of a BillboardView by id and stores it in imageView, then nulls
 * that field on unbind. bind fails when the inflated layout lacks that id.
 */
package com.amazon.ihm.richard.views.merch;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class BillboardView$$ViewBinder<T extends BillboardView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.image, "field 'imageView'");
  }

  @Override public void unbind(T target) {
    target.imageView = null;
  }
}
