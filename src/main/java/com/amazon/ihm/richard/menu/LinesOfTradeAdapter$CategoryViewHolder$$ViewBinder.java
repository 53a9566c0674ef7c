/*
 * Looks up the title, subtitle, background image and description views of a category row by
 * resource ID, stores them on the holder's fields, and clears those fields again on unbind.
 */
package com.amazon.ihm.richard.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class LinesOfTradeAdapter$CategoryViewHolder$$ViewBinder<T extends LinesOfTradeAdapter.CategoryViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Each lookup is required: if the ID is missing from the source layout, ButterKnife fails with
    // the quoted field description rather than leaving the field null.
    target.titleView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'titleView'"), R.id.title, "field 'titleView'");
    target.subtitleView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.subtitle, "field 'subtitleView'"), R.id.subtitle, "field 'subtitleView'");
    target.backgroundImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.background_image, "field 'backgroundImageView'"), R.id.background_image, "field 'backgroundImageView'");
    target.descriptionView = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.description, "field 'descriptionView'"), R.id.description, "field 'descriptionView'");
  }

  @Override
  public void unbind(final T target) {
    // Dropping the references means the holder no longer points at the row's views after
    // unbinding.
    target.titleView = null;
    target.subtitleView = null;
    target.backgroundImageView = null;
    target.descriptionView = null;
  }
}
