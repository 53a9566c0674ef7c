/*
 * Finds the image view, the link view and the link extra info view by their resource ids in the
 * source, each as a required lookup cast to the matching PromotionView field type. unbind sets all
 * three fields to null so the target no longer references those views.
 */
package com.amazon.ihm.richard.views.merch;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class PromotionView$$ViewBinder<T extends com.amazon.ihm.richard.views.merch.PromotionView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.image, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.link, "field 'linkView'");
    target.linkView = finder.castView(view, R.id.link, "field 'linkView'");
    view = finder.findRequiredView(source, R.id.link_extra_info, "field 'linkExtraInfoView'");
    target.linkExtraInfoView = finder.castView(view, R.id.link_extra_info, "field 'linkExtraInfoView'");
  }

  @Override
  public void unbind(T target) {
    target.imageView = null;
    target.linkView = null;
    target.linkExtraInfoView = null;
  }
}
