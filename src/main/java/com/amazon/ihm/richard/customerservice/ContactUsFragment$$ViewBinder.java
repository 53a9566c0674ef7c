/*
 * Connects a ContactUsFragment to its inflated layout. bind looks up five views by id, stores them
 * in the fragment's package-visible fields, and wires three of them to click handlers on the
 * fragment; unbind clears those same five fields. The two TextViews are only stored, while the
 * three buttons forward taps to onEmailCustomerServiceButton, onCallCustomerServiceButton and
 * onSendFeedbackButton.
 */
package com.amazon.ihm.richard.customerservice;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;

public class ContactUsFragment$$ViewBinder<T extends ContactUsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and method, so the error raised when this id is
    // missing from the layout points at what needed it.
    view = finder.findRequiredView(source, R.id.contact_us_email_cs_button, "field 'emailCustomerServiceButton' and method 'onEmailCustomerServiceButton'");
    target.emailCustomerServiceButton = view;
    // The debouncing listener drops a second tap that arrives before the first has been handled,
    // so one quick double tap opens only one screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onEmailCustomerServiceButton();
      }
    });
    target.callCustomerServiceLabel = finder.castView((View) finder.findRequiredView(source, R.id.contact_us_call_cs_label, "field 'callCustomerServiceLabel'"), R.id.contact_us_call_cs_label, "field 'callCustomerServiceLabel'");
    view = finder.findRequiredView(source, R.id.contact_us_call_cs_button, "field 'callCustomerServiceButton' and method 'onCallCustomerServiceButton'");
    target.callCustomerServiceButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCallCustomerServiceButton();
      }
    });
    target.callCustomerServiceHours = finder.castView((View) finder.findRequiredView(source, R.id.contact_us_call_cs_hours, "field 'callCustomerServiceHours'"), R.id.contact_us_call_cs_hours, "field 'callCustomerServiceHours'");
    view = finder.findRequiredView(source, R.id.contact_us_whats_on_your_mind_button, "field 'whatsOnYourMindButton' and method 'onSendFeedbackButton'");
    target.whatsOnYourMindButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSendFeedbackButton();
      }
    });
  }

  /**
   * Nulls exactly the fields that bind set; the click listeners stay attached to the views
   * themselves.
   */
  @Override public void unbind(T target) {
    target.emailCustomerServiceButton = null;
    target.callCustomerServiceLabel = null;
    target.callCustomerServiceButton = null;
    target.callCustomerServiceHours = null;
    target.whatsOnYourMindButton = null;
  }
}
