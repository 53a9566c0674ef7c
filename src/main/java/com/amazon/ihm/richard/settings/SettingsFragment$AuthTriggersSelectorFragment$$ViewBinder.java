/*
 * Binds the two radio buttons of the authentication-trigger picker to
 * SettingsFragment.AuthTriggersSelectorFragment. bind finds each button by id, casts it to
 * RadioButton, stores it and forwards its clicks through a debounced listener to the matching
 * on...Selected method. unbind nulls both fields; the fragment calls it from onDestroyView.
 */
package com.amazon.ihm.richard.settings;

import android.view.View;
import android.widget.RadioButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

// Generated code from Butter Knife. Do not modify!
public class SettingsFragment$AuthTriggersSelectorFragment$$ViewBinder<T extends SettingsFragment.AuthTriggersSelectorFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.payment_cards_only, "field 'paymentCardsRadio' and method 'onPaymentCardsOnlySelected'");
    // The explicit RadioButton type argument fixes castView's generic result. If the layout holds
    // another widget type at this id, the cast fails with the quoted description.
    target.paymentCardsRadio = finder.<RadioButton>castView(view, R.id.payment_cards_only, "field 'paymentCardsRadio'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPaymentCardsOnlySelected();
      }
    });
    view = finder.findRequiredView(source, R.id.app_launch, "field 'appLaunchRadio' and method 'onAppLaunchSelected'");
    target.appLaunchRadio = finder.<RadioButton>castView(view, R.id.app_launch, "field 'appLaunchRadio'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAppLaunchSelected();
      }
    });
  }

  @Override public void unbind(T target) {
    target.paymentCardsRadio = null;
    target.appLaunchRadio = null;
  }
}
