/*
 * Connects an InterstitialView to its child views: bind finds the four required views by id and
 * casts them into the title, body, primaryButton and bottomImage fields. unbind sets those fields
 * back to null.
 */
package com.amazon.ihm.richard.views;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class InterstitialView$$ViewBinder<T extends com.amazon.ihm.richard.views.InterstitialView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the id is absent from the layout, and
    // castView fails when the view has an incompatible type.
    view = finder.findRequiredView(source, R.id.interstitial_title, "field 'title'");
    target.title = finder.castView(view, R.id.interstitial_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.interstitial_body, "field 'body'");
    target.body = finder.castView(view, R.id.interstitial_body, "field 'body'");
    view = finder.findRequiredView(source, R.id.interstitial_primary_button, "field 'primaryButton'");
    target.primaryButton = finder.castView(view, R.id.interstitial_primary_button, "field 'primaryButton'");
    view = finder.findRequiredView(source, R.id.bottom_image, "field 'bottomImage'");
    target.bottomImage = finder.castView(view, R.id.bottom_image, "field 'bottomImage'");
  }

  @Override public void unbind(T target) {
    target.title = null;
    target.body = null;
    target.primaryButton = null;
    target.bottomImage = null;
  }
}
