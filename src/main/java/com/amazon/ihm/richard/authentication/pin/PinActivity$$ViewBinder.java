/*
 * Binds the PIN screen's views into a PinActivity's fields and wires its cancel button, then
 * clears those fields again. bind looks up each view by resource ID through the finder and casts
 * it into the target's field. It also groups the four digit images and the four input lines into
 * lists, in index order. unbind nulls every field that bind set.
 */
package com.amazon.ihm.richard.authentication.pin;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.views.NumberPadView;

public class PinActivity$$ViewBinder<T extends PinActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so the finder reports a missing ID using the quoted field
    // description, and a layout without one of these IDs fails at bind time instead of leaving a
    // null field.
    view = finder.findRequiredView(source, R.id.pin_entry_pad, "field 'numberPadView'");
    target.numberPadView = finder.castView(view, R.id.pin_entry_pad, "field 'numberPadView'");
    view = finder.findRequiredView(source, R.id.edit_pin_title, "field 'title'");
    target.title = finder.castView(view, R.id.edit_pin_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.pin_logo, "field 'logo'");
    target.logo = finder.castView(view, R.id.pin_logo, "field 'logo'");
    view = finder.findRequiredView(source, R.id.edit_pin_error_message, "field 'errorMessage'");
    target.errorMessage = finder.castView(view, R.id.edit_pin_error_message, "field 'errorMessage'");
    view = finder.findRequiredView(source, R.id.pin_entry_cancel, "field 'cancelButton' and method 'onCancelAction'");
    target.cancelButton = finder.castView(view, R.id.pin_entry_cancel, "field 'cancelButton'");
    // The listener is a DebouncingOnClickListener, which drops repeated clicks that arrive in
    // quick succession before it forwards one to onCancelAction on the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onCancelAction();
      }
    });
    // The order of the IDs sets the list index, so element i must be digit i; PinActivity indexes
    // pinDigits and pinInputLines by the count of digits entered.
    target.pinDigits = finder.listOf(
        finder.<ImageView>findRequiredView(source, R.id.pin_digit_0, "field 'pinDigits'"), 
        finder.<ImageView>findRequiredView(source, R.id.pin_digit_1, "field 'pinDigits'"), 
        finder.<ImageView>findRequiredView(source, R.id.pin_digit_2, "field 'pinDigits'"), 
        finder.<ImageView>findRequiredView(source, R.id.pin_digit_3, "field 'pinDigits'"));
    target.pinInputLines = finder.listOf(
        finder.<View>findRequiredView(source, R.id.pin_entry_input_line_0, "field 'pinInputLines'"), 
        finder.<View>findRequiredView(source, R.id.pin_entry_input_line_1, "field 'pinInputLines'"), 
        finder.<View>findRequiredView(source, R.id.pin_entry_input_line_2, "field 'pinInputLines'"), 
        finder.<View>findRequiredView(source, R.id.pin_entry_input_line_3, "field 'pinInputLines'"));
  }

  /**
   * PinActivity.onDestroy reaches this through ButterKnife.unbind; after it runs, any use of these
   * fields throws a NullPointerException.
   */
  @Override public void unbind(T target) {
    target.numberPadView = null;
    target.title = null;
    target.logo = null;
    target.errorMessage = null;
    target.cancelButton = null;
    target.pinDigits = null;
    target.pinInputLines = null;
  }
}
