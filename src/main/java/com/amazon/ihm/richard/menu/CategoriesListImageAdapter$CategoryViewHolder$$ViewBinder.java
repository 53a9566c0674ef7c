/*
 * Looks up the image, title and child_count views in a content row and assigns each to the
 * matching CategoryViewHolder field. Unbind sets all three back to null so the holder no longer
 * references them.
 */
package com.amazon.ihm.richard.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

// Generated code from Butter Knife. Do not modify!
public class CategoriesListImageAdapter$CategoryViewHolder$$ViewBinder<T extends CategoriesListImageAdapter.CategoryViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so a row layout missing any of the three ids throws during binding
    // instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.image, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.image, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.child_count, "field 'childCountView'");
    target.childCountView = finder.castView(view, R.id.child_count, "field 'childCountView'");
  }

  @Override public void unbind(T target) {
    target.imageView = null;
    target.titleView = null;
    target.childCountView = null;
  }
}
