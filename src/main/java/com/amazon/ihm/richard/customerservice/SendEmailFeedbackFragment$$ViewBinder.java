/*
 * Connects the fragment's annotated view fields to the views of its inflated layout, and detaches
 * them again. bind looks up each required id in the source view and casts it to the field's type
 * where the field is not a plain View. It also registers the send button's click handler. unbind
 * clears the same nine fields. The fragment calls bind right after inflating its layout and unbind
 * when its view is destroyed, so the fields are non-null only between those two calls.
 */
package com.amazon.ihm.richard.customerservice;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.views.EditTextWithCharacterCount;

// Generated code from Butter Knife. Do not modify!
public class SendEmailFeedbackFragment$$ViewBinder<T extends SendEmailFeedbackFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each description string only labels the field in the error raised when an id is missing from
   * the layout, so every id listed here must exist in the inflated view.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.send_feedback_top_gutter, "field 'topGutter'");
    target.topGutter = view;
    view = finder.findRequiredView(source, R.id.send_email_feedback_from_name_heading, "field 'nameHeading'");
    target.nameHeading = view;
    view = finder.findRequiredView(source, R.id.send_email_feedback_from_email_heading, "field 'emailHeading'");
    target.emailHeading = view;
    view = finder.findRequiredView(source, R.id.customer_name, "field 'customerNameTextView'");
    target.customerNameTextView = finder.castView(view, R.id.customer_name, "field 'customerNameTextView'");
    view = finder.findRequiredView(source, R.id.customer_email_address, "field 'customerEmailAddressTextView'");
    target.customerEmailAddressTextView = finder.castView(view, R.id.customer_email_address, "field 'customerEmailAddressTextView'");
    view = finder.findRequiredView(source, R.id.edit_feedback, "field 'editFeedbackView'");
    target.editFeedbackView = finder.castView(view, R.id.edit_feedback, "field 'editFeedbackView'");
    view = finder.findRequiredView(source, R.id.send_feedback_button, "field 'sendFeedbackButton' and method 'submitFeedback'");
    target.sendFeedbackButton = finder.castView(view, R.id.send_feedback_button, "field 'sendFeedbackButton'");
    // The debouncing listener drops further clicks that arrive in quick succession, which backs up
    // the fragment's own disabling of the button against duplicate submissions.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.submitFeedback();
      }
    });
    view = finder.findRequiredView(source, R.id.refund_item_container, "field 'itemContainerView'");
    target.itemContainerView = view;
    view = finder.findRequiredView(source, R.id.refund_item_title, "field 'itemTitleTextView'");
    target.itemTitleTextView = finder.castView(view, R.id.refund_item_title, "field 'itemTitleTextView'");
  }

  /**
   * Clears every field that bind set, so the fragment keeps no references to the destroyed view
   * hierarchy.
   */
  @Override public void unbind(T target) {
    target.topGutter = null;
    target.nameHeading = null;
    target.emailHeading = null;
    target.customerNameTextView = null;
    target.customerEmailAddressTextView = null;
    target.editFeedbackView = null;
    target.sendFeedbackButton = null;
    target.itemContainerView = null;
    target.itemTitleTextView = null;
  }
}
