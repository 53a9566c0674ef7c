/*
 * Connects the settings screen's layout to SettingsFragment. bind looks up thirteen views by id in
 * the inflated root and stores each one in the matching package-private field of the target. It
 * also attaches click handlers to nine of those views; each handler forwards to one of the
 * fragment's on...Click methods. unbind clears the same thirteen fields. The fragment calls
 * ButterKnife.bind after inflating its layout and ButterKnife.unbind in onDestroyView, so these
 * fields hold views only between those two calls.
 */
package com.amazon.ihm.richard.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

// Generated code from Butter Knife. Do not modify!
public class SettingsFragment$$ViewBinder<T extends SettingsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted description if the id is absent from the layout, so
   * every one of these views must exist in the settings layout. The description names both the
   * field and the handler, so the error points at the annotation that needs the view.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.payment_cards, "field 'paymentCards' and method 'onPaymentCardsClick'");
    target.paymentCards = view;
    // DebouncingOnClickListener drops further clicks until the main thread re-enables it, so a
    // quick double tap runs onPaymentCardsClick only once. The same applies to every listener
    // below.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPaymentCardsClick();
      }
    });
    view = finder.findRequiredView(source, R.id.auth_triggers, "field 'authTriggers' and method 'onAuthTriggersClick'");
    target.authTriggers = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAuthTriggersClick();
      }
    });
    // A view with no click handler is only stored. castView converts it to the field's declared
    // type, TextView here, and reports the quoted description if the layout holds a different
    // widget type.
    view = finder.findRequiredView(source, R.id.auth_trigger_selection, "field 'authTriggersDisplayString'");
    target.authTriggersDisplayString = finder.castView(view, R.id.auth_trigger_selection, "field 'authTriggersDisplayString'");
    view = finder.findRequiredView(source, R.id.fingerprint_unlock, "field 'fingerprintUnlock' and method 'onFingerprintUnlockClick'");
    // The same view object both fills the cast field and receives the listener, so any tap on the
    // fingerprint row reaches onFingerprintUnlockClick.
    target.fingerprintUnlock = finder.castView(view, R.id.fingerprint_unlock, "field 'fingerprintUnlock'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFingerprintUnlockClick();
      }
    });
    view = finder.findRequiredView(source, R.id.pin_unlock, "field 'pinUnlock' and method 'onPinUnlockToggle'");
    target.pinUnlock = finder.castView(view, R.id.pin_unlock, "field 'pinUnlock'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPinUnlockToggle();
      }
    });
    view = finder.findRequiredView(source, R.id.reset_pin, "field 'resetPin' and method 'onResetPinClick'");
    target.resetPin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onResetPinClick();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_version, "field 'versionDisplayView' and method 'onAppVersionClick'");
    target.versionDisplayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAppVersionClick();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_version_label, "field 'versionLabel'");
    target.versionLabel = finder.castView(view, R.id.pref_version_label, "field 'versionLabel'");
    view = finder.findRequiredView(source, R.id.pref_version_name, "field 'versionDisplayString'");
    target.versionDisplayString = finder.castView(view, R.id.pref_version_name, "field 'versionDisplayString'");
    view = finder.findRequiredView(source, R.id.proactive_update, "field 'proactiveUpdate' and method 'onUpdateClick'");
    target.proactiveUpdate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUpdateClick();
      }
    });
    view = finder.findRequiredView(source, R.id.pref_version_annotation, "field 'proactiveUpdateVersionAnnotation'");
    target.proactiveUpdateVersionAnnotation = finder.castView(view, R.id.pref_version_annotation, "field 'proactiveUpdateVersionAnnotation'");
    view = finder.findRequiredView(source, R.id.debug_settings, "field 'debugSettingsView' and method 'onDebugSettingsClick'");
    target.debugSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDebugSettingsClick();
      }
    });
    view = finder.findRequiredView(source, R.id.notification_settings, "field 'notificationSettings' and method 'onNotificationSettingsClick'");
    target.notificationSettings = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNotificationSettingsClick();
      }
    });
  }

  /**
   * Nulls every field that bind set, in the same order, so the fragment stops holding the
   * destroyed view hierarchy. Code that reads these fields after onDestroyView sees null.
   */
  @Override public void unbind(T target) {
    target.paymentCards = null;
    target.authTriggers = null;
    target.authTriggersDisplayString = null;
    target.fingerprintUnlock = null;
    target.pinUnlock = null;
    target.resetPin = null;
    target.versionDisplayView = null;
    target.versionLabel = null;
    target.versionDisplayString = null;
    target.proactiveUpdate = null;
    target.proactiveUpdateVersionAnnotation = null;
    target.debugSettingsView = null;
    target.notificationSettings = null;
  }
}
