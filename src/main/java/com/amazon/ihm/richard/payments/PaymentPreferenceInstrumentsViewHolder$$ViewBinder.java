/*
 * Binds and clears the view fields of PaymentPreferenceInstrumentsViewHolder for Butter Knife.
 * bind looks up each id under the source view and assigns it to the matching package-private
 * field, and unbind nulls the same eleven fields. bind has to run before the holder reads any of
 * these fields, and the holder's constructor calls ButterKnife.bind for that reason before doing
 * anything with its views.
 */
package com.amazon.ihm.richard.payments;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

// Generated code from Butter Knife. Do not modify!
public class PaymentPreferenceInstrumentsViewHolder$$ViewBinder<T extends PaymentPreferenceInstrumentsViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each id goes through findRequiredView, so a layout that lacks any of these ids fails here
   * instead of leaving a field null; the quoted field name is the text used in that failure.
   * castView then turns the found View into the field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.payment_instrument_error, "field 'paymentInstrumentErrorLayout'");
    target.paymentInstrumentErrorLayout = finder.castView(view, R.id.payment_instrument_error, "field 'paymentInstrumentErrorLayout'");
    view = finder.findRequiredView(source, R.id.payment_instrument_update_card, "field 'updateCardButton'");
    target.updateCardButton = finder.castView(view, R.id.payment_instrument_update_card, "field 'updateCardButton'");
    view = finder.findRequiredView(source, R.id.payment_instrument_inline_error_message, "field 'inlineErrorMessage'");
    target.inlineErrorMessage = finder.castView(view, R.id.payment_instrument_inline_error_message, "field 'inlineErrorMessage'");
    view = finder.findRequiredView(source, R.id.payment_instrument_image, "field 'paymentInstrumentImage'");
    target.paymentInstrumentImage = finder.castView(view, R.id.payment_instrument_image, "field 'paymentInstrumentImage'");
    view = finder.findRequiredView(source, R.id.payment_instrument_identifier_line, "field 'instrumentSummary'");
    target.instrumentSummary = finder.castView(view, R.id.payment_instrument_identifier_line, "field 'instrumentSummary'");
    view = finder.findRequiredView(source, R.id.payment_instrument_customer_info_1, "field 'customerInformation1'");
    target.customerInformation1 = finder.castView(view, R.id.payment_instrument_customer_info_1, "field 'customerInformation1'");
    view = finder.findRequiredView(source, R.id.payment_instrument_customer_info_2, "field 'customerInformation2'");
    target.customerInformation2 = finder.castView(view, R.id.payment_instrument_customer_info_2, "field 'customerInformation2'");
    // expirationContainer is declared as a plain View, so the found view is assigned directly with
    // no cast.
    view = finder.findRequiredView(source, R.id.payment_instrument_expirationContainer, "field 'expirationContainer'");
    target.expirationContainer = view;
    view = finder.findRequiredView(source, R.id.payment_instrument_expirationLabel, "field 'expirationLabel'");
    target.expirationLabel = finder.castView(view, R.id.payment_instrument_expirationLabel, "field 'expirationLabel'");
    view = finder.findRequiredView(source, R.id.payment_instrument_expirationDate, "field 'expirationDateTextView'");
    target.expirationDateTextView = finder.castView(view, R.id.payment_instrument_expirationDate, "field 'expirationDateTextView'");
    view = finder.findRequiredView(source, R.id.payment_instrument_selection, "field 'radioButton'");
    target.radioButton = finder.castView(view, R.id.payment_instrument_selection, "field 'radioButton'");
  }

  /**
   * Drops every view reference taken in bind, in the same order, so a target that outlives its
   * views no longer holds them.
   */
  @Override public void unbind(T target) {
    target.paymentInstrumentErrorLayout = null;
    target.updateCardButton = null;
    target.inlineErrorMessage = null;
    target.paymentInstrumentImage = null;
    target.instrumentSummary = null;
    target.customerInformation1 = null;
    target.customerInformation2 = null;
    target.expirationContainer = null;
    target.expirationLabel = null;
    target.expirationDateTextView = null;
    target.radioButton = null;
  }
}
