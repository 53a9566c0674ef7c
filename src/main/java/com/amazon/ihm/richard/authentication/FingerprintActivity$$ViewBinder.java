/*
 * Connects the FingerprintActivity layout to that activity. bind looks up the cancel button and
 * message views by ID, stores them in the target's fields and routes cancel-button clicks to
 * onCancelClick. unbind nulls both fields so the activity no longer holds the views.
 */
package com.amazon.ihm.richard.authentication;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

// Generated code from Butter Knife. Do not modify!
public class FingerprintActivity$$ViewBinder<T extends com.amazon.ihm.richard.authentication.FingerprintActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fingerprint_cancel_button, "field 'cancelButton' and method 'onCancelClick'");
    target.cancelButton = finder.castView(view, R.id.fingerprint_cancel_button, "field 'cancelButton'");
    // Debouncing keeps a burst of quick taps from calling onCancelClick several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.onCancelClick();
      }
    });
    view = finder.findRequiredView(source, R.id.fingerprint_message, "field 'message'");
    target.message = finder.castView(view, R.id.fingerprint_message, "field 'message'");
  }

  @Override public void unbind(T target) {
    target.cancelButton = null;
    target.message = null;
  }
}
