/*
 * Connects the three legal-page buttons to LegalFragment's click handlers: bind finds each
 * required view in the given source by resource id and attaches a debouncing listener that calls
 * the matching handler on the target. unbind has nothing to release because no view references are
 * stored on the target.
 */
package com.amazon.ihm.richard;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class LegalFragment$$ViewBinder<T extends com.amazon.ihm.richard.LegalFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The third argument describes this binding and appears in the error raised when the view is
    // missing from the layout.
    view = finder.findRequiredView(source, R.id.legal_privacy_policy_button, "method 'onLegalPrivacyPolicyButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onLegalPrivacyPolicyButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.legal_licensing_button, "method 'onLegalLicensingButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onLegalLicensingButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.legal_terms_of_use_button, "method 'onLegalTermsOfUseButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onLegalTermsOfUseButtonClick();
      }
    });
  }

  @Override public void unbind(T target) {
  }
}
