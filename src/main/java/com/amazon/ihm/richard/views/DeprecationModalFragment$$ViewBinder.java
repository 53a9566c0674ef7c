/*
 * Connects a DeprecationModalFragment to its inflated layout: bind finds six required views by id
 * and casts each into the matching field of the fragment, and it attaches a click handler to the
 * main button. unbind clears those same six fields.
 */
package com.amazon.ihm.richard.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

public class DeprecationModalFragment$$ViewBinder<T extends com.amazon.ihm.richard.views.DeprecationModalFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.deprecation_warning_image, "field 'warningIcon'");
    target.warningIcon = finder.castView(view, R.id.deprecation_warning_image, "field 'warningIcon'");
    view = finder.findRequiredView(source, R.id.deprecation_title, "field 'title'");
    target.title = finder.castView(view, R.id.deprecation_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.deprecation_subtitle, "field 'subtitle'");
    target.subtitle = finder.castView(view, R.id.deprecation_subtitle, "field 'subtitle'");
    view = finder.findRequiredView(source, R.id.deprecation_message, "field 'deprecationMessage'");
    target.deprecationMessage = finder.castView(view, R.id.deprecation_message, "field 'deprecationMessage'");
    // The same view serves as the button field and as the click source. DebouncingOnClickListener
    // drops repeated clicks that come in quick succession, so one double tap does not run
    // onGoToMshopButtonClicked twice.
    view = finder.findRequiredView(source, R.id.deprecation_button, "field 'button' and method 'onGoToMshopButtonClicked'");
    target.button = finder.castView(view, R.id.deprecation_button, "field 'button'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onGoToMshopButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.modal_close_button, "field 'closeButton'");
    target.closeButton = finder.castView(view, R.id.modal_close_button, "field 'closeButton'");
  }

  /**
   * Nulls every bound field so the fragment keeps no references to the views of a destroyed
   * layout. The click listener stays set on the old button view.
   */
  @Override public void unbind(T target) {
    target.warningIcon = null;
    target.title = null;
    target.subtitle = null;
    target.deprecationMessage = null;
    target.button = null;
    target.closeButton = null;
  }
}
