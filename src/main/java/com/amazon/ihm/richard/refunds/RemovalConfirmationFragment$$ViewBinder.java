/*
 * Connects a RemovalConfirmationFragment to its inflated layout. bind looks up eleven views by id
 * in the source, casts each to the type of the matching target field and stores it there. The
 * submit button also gets a click listener that calls the target's onRemovalClick. unbind clears
 * the same eleven fields so the fragment holds no views after its layout is torn down.
 */
package com.amazon.ihm.richard.refunds;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.RadioButtonWithFont;
import com.amazon.ihm.richard.views.EditTextWithCharacterCount;

public class RemovalConfirmationFragment$$ViewBinder<T extends RemovalConfirmationFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // ButterKnife's findRequiredView fails with the quoted description when the id is absent, so
    // every view listed here must exist in the layout. The same view object is then cast and
    // stored on the target.
    view = finder.findRequiredView(source, R.id.refund_submit_button, "field 'removalSubmit' and method 'onRemovalClick'");
    target.removalSubmit = finder.castView(view, R.id.refund_submit_button, "field 'removalSubmit'");
    // DebouncingOnClickListener ignores a second tap that arrives before the first click has been
    // handled. This keeps a double tap from opening two confirmation dialogs through
    // onRemovalClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onRemovalClick();
      }
    });
    // The remaining lookups follow the same find-then-cast pattern, one field per id.
    view = finder.findRequiredView(source, R.id.removal_how_many_title, "field 'removalTitle'");
    target.removalTitle = finder.castView(view, R.id.removal_how_many_title, "field 'removalTitle'");
    view = finder.findRequiredView(source, R.id.refund_item_title, "field 'productName'");
    target.productName = finder.castView(view, R.id.refund_item_title, "field 'productName'");
    view = finder.findRequiredView(source, R.id.refund_item_image, "field 'productImage'");
    target.productImage = finder.castView(view, R.id.refund_item_image, "field 'productImage'");
    view = finder.findRequiredView(source, R.id.refund_reason_header, "field 'reasonHeader'");
    target.reasonHeader = finder.castView(view, R.id.refund_reason_header, "field 'reasonHeader'");
    view = finder.findRequiredView(source, R.id.cilo_current_quantity_to_remove, "field 'currentQuantityButton'");
    target.currentQuantityButton = finder.castView(view, R.id.cilo_current_quantity_to_remove, "field 'currentQuantityButton'");
    view = finder.findRequiredView(source, R.id.cilo_quantity_picker_holder, "field 'removalQuantityPickerHolder'");
    target.removalQuantityPickerHolder = finder.castView(view, R.id.cilo_quantity_picker_holder, "field 'removalQuantityPickerHolder'");
    view = finder.findRequiredView(source, R.id.refund_reasons, "field 'refundReasons'");
    target.refundReasons = finder.castView(view, R.id.refund_reasons, "field 'refundReasons'");
    view = finder.findRequiredView(source, R.id.refund_feedback, "field 'feedbackBox'");
    target.feedbackBox = finder.castView(view, R.id.refund_feedback, "field 'feedbackBox'");
    view = finder.findRequiredView(source, R.id.refund_reason_item_quality, "field 'refundReasonItemQuality'");
    target.refundReasonItemQuality = finder.castView(view, R.id.refund_reason_item_quality, "field 'refundReasonItemQuality'");
    view = finder.findRequiredView(source, R.id.refund_reason_did_not_take, "field 'refundReasonDidNotTake'");
    target.refundReasonDidNotTake = finder.castView(view, R.id.refund_reason_did_not_take, "field 'refundReasonDidNotTake'");
  }

  /**
   * Clears only the fields that bind assigned. Listeners already attached to the views are left on
   * the views themselves.
   */
  @Override public void unbind(final T target) {
    target.removalSubmit = null;
    target.removalTitle = null;
    target.productName = null;
    target.productImage = null;
    target.reasonHeader = null;
    target.currentQuantityButton = null;
    target.removalQuantityPickerHolder = null;
    target.refundReasons = null;
    target.feedbackBox = null;
    target.refundReasonItemQuality = null;
    target.refundReasonDidNotTake = null;
  }
}
