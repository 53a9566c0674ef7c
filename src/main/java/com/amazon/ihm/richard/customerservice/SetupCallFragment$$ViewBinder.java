/*
 * Connects a setup-call fragment to its inflated layout. bind looks up seven views by resource id,
 * stores each in a package-visible field of the target, and wires two of them to target methods;
 * unbind clears the same seven fields. A tap on the call button reaches startCall, and each
 * completed edit of the phone number field calls handlePhoneNumberEntry. bind must run after the
 * layout exists, and unbind is the matching teardown once those views are gone.
 */
package com.amazon.ihm.richard.customerservice;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

public class SetupCallFragment$$ViewBinder<T extends SetupCallFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView reports the quoted description when the id is not in the layout, so a
    // layout lacking any of these views fails at bind time instead of leaving a null field behind.
    view = finder.findRequiredView(source, R.id.call_cs_setup_call_button, "field 'callCustomerServiceButton' and method 'startCall'");
    target.callCustomerServiceButton = finder.castView(view, R.id.call_cs_setup_call_button, "field 'callCustomerServiceButton'");
    // The debouncing listener drops a second tap that arrives in quick succession, which keeps a
    // double tap from calling startCall twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.startCall();
      }
    });
    view = finder.findRequiredView(source, R.id.call_cs_page_subheader, "field 'callCustomerServiceInformationTextView'");
    target.callCustomerServiceInformationTextView = finder.castView(view, R.id.call_cs_page_subheader, "field 'callCustomerServiceInformationTextView'");
    view = finder.findRequiredView(source, R.id.call_cs_setup_call_service_error_body, "field 'callCustomerServiceServiceErrorText'");
    target.callCustomerServiceServiceErrorText = finder.castView(view, R.id.call_cs_setup_call_service_error_body, "field 'callCustomerServiceServiceErrorText'");
    view = finder.findRequiredView(source, R.id.call_cs_setup_call_number, "field 'customerPhoneNumber' and method 'handlePhoneNumberEntry'");
    target.customerPhoneNumber = finder.castView(view, R.id.call_cs_setup_call_number, "field 'customerPhoneNumber'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void afterTextChanged(Editable editable) {
        target.handlePhoneNumberEntry();
      }
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
      }
    });
    view = finder.findRequiredView(source, R.id.call_cs_page_call_prompt_warning, "field 'customerPhoneNumberPromptWarning'");
    target.customerPhoneNumberPromptWarning = finder.castView(view, R.id.call_cs_page_call_prompt_warning, "field 'customerPhoneNumberPromptWarning'");
    view = finder.findRequiredView(source, R.id.call_cs_page_service_error_holder, "field 'serviceErrorMessageHolder'");
    // The error holder is kept as a plain View, so no cast is needed.
    target.serviceErrorMessageHolder = view;
    view = finder.findRequiredView(source, R.id.call_cs_setup_call_international_callers, "field 'internationalCallersInfo'");
    target.internationalCallersInfo = finder.castView(view, R.id.call_cs_setup_call_international_callers, "field 'internationalCallersInfo'");
  }

  /**
   * Clears exactly the fields that bind set, so the fragment keeps no references into a destroyed
   * layout.
   */
  @Override public void unbind(T target) {
    target.callCustomerServiceButton = null;
    target.callCustomerServiceInformationTextView = null;
    target.callCustomerServiceServiceErrorText = null;
    target.customerPhoneNumber = null;
    target.customerPhoneNumberPromptWarning = null;
    target.serviceErrorMessageHolder = null;
    target.internationalCallersInfo = null;
  }
}
