/*
 * Binds WelcomeActivity's four view fields by id and sends the two SSO button clicks to its
 * handler methods. unbind nulls the fields again.
 */
package com.amazon.ihm.richard;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class WelcomeActivity$$ViewBinder<T extends com.amazon.ihm.richard.WelcomeActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error raised when the required view is missing
    // from the layout.
    view = finder.findRequiredView(source, R.id.welcome_legal_text, "field 'legalTextView'");
    target.legalTextView = finder.castView(view, R.id.welcome_legal_text, "field 'legalTextView'");
    view = finder.findRequiredView(source, R.id.welcome_customer_name, "field 'customerNameTextView'");
    target.customerNameTextView = finder.castView(view, R.id.welcome_customer_name, "field 'customerNameTextView'");
    view = finder.findRequiredView(source, R.id.sso_opt_in_button, "field 'continueButton' and method 'onSsoOptInClick'");
    target.continueButton = finder.castView(view, R.id.sso_opt_in_button, "field 'continueButton'");
    // The debouncing listener filters out rapid repeat clicks, so a double tap does not run the
    // opt-in handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSsoOptInClick();
      }
    });
    view = finder.findRequiredView(source, R.id.sso_opt_out_button, "field 'optOutButton' and method 'onSsoOptOutClick'");
    target.optOutButton = finder.castView(view, R.id.sso_opt_out_button, "field 'optOutButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSsoOptOutClick();
      }
    });
  }

  /**
   * Only the fields are cleared. The click listeners stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.legalTextView = null;
    target.customerNameTextView = null;
    target.continueButton = null;
    target.optOutButton = null;
  }
}
