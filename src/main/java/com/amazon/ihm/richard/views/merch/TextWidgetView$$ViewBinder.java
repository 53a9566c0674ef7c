/*
 * Assigns a TextWidgetView's container, title, body and fine print fields from the views with the
 * matching resource ids in the source, using a required lookup and a cast to each field's type.
 * unbind clears all four fields.
 */
package com.amazon.ihm.richard.views.merch;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class TextWidgetView$$ViewBinder<T extends com.amazon.ihm.richard.views.merch.TextWidgetView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The container is bound as a ViewGroup, which TextWidgetView shows or hides depending on
    // whether the title and body are visible.
    view = finder.findRequiredView(source, R.id.main_text_container, "field 'mainTextContainer'");
    target.mainTextContainer = finder.castView(view, R.id.main_text_container, "field 'mainTextContainer'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.body, "field 'bodyView'");
    target.bodyView = finder.castView(view, R.id.body, "field 'bodyView'");
    view = finder.findRequiredView(source, R.id.fine_print, "field 'finePrintView'");
    target.finePrintView = finder.castView(view, R.id.fine_print, "field 'finePrintView'");
  }

  @Override
  public void unbind(T target) {
    target.mainTextContainer = null;
    target.titleView = null;
    target.bodyView = null;
    target.finePrintView = null;
  }
}
