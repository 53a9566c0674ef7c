/*
 * Wires DebugSettingsFragment's views and click handlers to the inflated layout by resource id.
 * bind looks up each required view, stores it in the matching fragment field, and attaches
 * debouncing click listeners that forward to the fragment's handler methods. unbind clears the
 * same five fields and leaves the listeners attached to the views. bind must run after inflation,
 * and unbind when the view is destroyed, which the fragment does in onCreateView and
 * onDestroyView.
 */
package com.amazon.ihm.richard.debug;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.ToggleView;

public class DebugSettingsFragment$$ViewBinder<T extends DebugSettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and the method that need this view, for the error
    // reported when the id is missing from the layout.
    view = finder.findRequiredView(source, R.id.debug_settings_item, "field 'debugSettingsToggle' and method 'onDebugSettingsToggled'");
    target.debugSettingsToggle = finder.castView(view, R.id.debug_settings_item, "field 'debugSettingsToggle'");
    // DebouncingOnClickListener ignores further clicks that arrive close behind one already being
    // handled, so a double tap gives a single toggle.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // castParam casts the clicked view to ToggleView, so the handler gets the clicked view as
        // its parameter.
        target.onDebugSettingsToggled(finder.<ToggleView>castParam(p0, "doClick", 0, "onDebugSettingsToggled", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.debug_settings_container, "field 'debugSettingsContainer'");
    target.debugSettingsContainer = finder.castView(view, R.id.debug_settings_container, "field 'debugSettingsContainer'");
    view = finder.findRequiredView(source, R.id.debug_settings_update_channel, "field 'updateChannelGroup'");
    target.updateChannelGroup = finder.castView(view, R.id.debug_settings_update_channel, "field 'updateChannelGroup'");
    view = finder.findRequiredView(source, R.id.credit_card_challenge_force_challenge, "field 'creditCardChallengeForceEnabled' and method 'onCreditCardChallengeForceChallengeToggled'");
    target.creditCardChallengeForceEnabled = finder.castView(view, R.id.credit_card_challenge_force_challenge, "field 'creditCardChallengeForceEnabled'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCreditCardChallengeForceChallengeToggled();
      }
    });
    // The toggle is only stored in a field; clicks are taken on the separate bypass_vetset view
    // bound below.
    view = finder.findRequiredView(source, R.id.credit_card_challenge_bypass_vetset_toggle, "field 'creditCardChallengeBypassVetSetToggle'");
    target.creditCardChallengeBypassVetSetToggle = finder.castView(view, R.id.credit_card_challenge_bypass_vetset_toggle, "field 'creditCardChallengeBypassVetSetToggle'");
    // This view gets a click listener only and is not kept in a field, so unbind has nothing to
    // clear for it.
    view = finder.findRequiredView(source, R.id.credit_card_challenge_bypass_vetset, "method 'onCreditCardChallengeBypassVetSetToggled'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCreditCardChallengeBypassVetSetToggled();
      }
    });
    view = finder.findRequiredView(source, R.id.debug_settings_merch, "method 'onMerchDebugSettingsClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onMerchDebugSettingsClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.debug_settings_weblab, "method 'onWeblabDebugSettingsClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onWeblabDebugSettingsClicked();
      }
    });
  }

  /**
   * Only fields are nulled; the five views bound to handlers keep their listeners, which still
   * hold the target.
   */
  @Override public void unbind(T target) {
    target.debugSettingsToggle = null;
    target.debugSettingsContainer = null;
    target.updateChannelGroup = null;
    target.creditCardChallengeForceEnabled = null;
    target.creditCardChallengeBypassVetSetToggle = null;
  }
}
