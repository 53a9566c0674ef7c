/*
 * Binds the fragment's three views from an inflated layout into its fields and wires its two
 * buttons to the fragment's click handlers. The unbind method clears the same three fields, so the
 * fragment stops holding views after they are destroyed.
 */
package com.amazon.ihm.richard.payments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class UpdatePaymentPreferenceFragment$$ViewBinder<T extends com.amazon.ihm.richard.payments.UpdatePaymentPreferenceFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout, and the description string
    // names the field and method so that failure says what the view was needed for.
    view = finder.findRequiredView(source, com.amazon.ihm.richard.R.id.select_current_instrument_button, "field 'selectCurrentInstrumentButton' and method 'setCurrentInstrumentAsDefault'");
    target.selectCurrentInstrumentButton = finder.castView(view, com.amazon.ihm.richard.R.id.select_current_instrument_button, "field 'selectCurrentInstrumentButton'");
    // The debouncing listener ignores clicks that arrive before the previous click has been
    // handled, so a double tap does not start the update twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.setCurrentInstrumentAsDefault();
      }
    });
    view = finder.findRequiredView(source, com.amazon.ihm.richard.R.id.select_other_instrument_button, "field 'selectOtherInstrumentButton' and method 'selectOtherInstrument'");
    target.selectOtherInstrumentButton = finder.castView(view, com.amazon.ihm.richard.R.id.select_other_instrument_button, "field 'selectOtherInstrumentButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.selectOtherInstrument();
      }
    });
    view = finder.findRequiredView(source, com.amazon.ihm.richard.R.id.update_message_text, "field 'updateMessage'");
    target.updateMessage = finder.castView(view, com.amazon.ihm.richard.R.id.update_message_text, "field 'updateMessage'");
  }

  /**
   * Reached through ButterKnife.unbind in the fragment's onDestroyView; nulling the fields lets
   * the destroyed view hierarchy be released.
   */
  @Override public void unbind(T target) {
    target.selectCurrentInstrumentButton = null;
    target.selectOtherInstrumentButton = null;
    target.updateMessage = null;
  }
}
