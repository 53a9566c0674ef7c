/*
 * Connects each view field of ReceiptFooterViewHolder to the view with the matching resource id
 * inside a source view, and clears those fields again. bind runs when ButterKnife.bind is called
 * on the holder. It looks up every view through findRequiredView, casts the view to the field's
 * declared type, and assigns it. unbind releases the same fields so the holder stops referencing
 * its views. The quoted field descriptions appear only in the error raised when a lookup or cast
 * fails.
 */
package com.amazon.ihm.richard.pasttrips;

import android.view.View;

import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

public class ReceiptFooterViewHolder$$ViewBinder<T extends ReceiptFooterViewHolder>
        implements ButterKnife.ViewBinder<T> {
    /**
     * Every lookup is required, so the layout must contain all eleven ids; binding stops at the
     * first missing one. The single local view variable is reused for each field, and the lookups
     * are independent of one another.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.trip_details_refund_message, "field 'refundMessageText'");
        target.refundMessageText = finder.castView(view, R.id.trip_details_refund_message, "field 'refundMessageText'");
        view = finder.findRequiredView(source, R.id.trip_details_refund_message_holder, "field 'refundMessageHolder'");
        target.refundMessageHolder = finder.castView(view, R.id.trip_details_refund_message_holder, "field 'refundMessageHolder'");
        view = finder.findRequiredView(source, R.id.trip_details_order_id, "field 'orderId'");
        target.orderId = finder.castView(view, R.id.trip_details_order_id, "field 'orderId'");
        view = finder.findRequiredView(source, R.id.trip_details_send_feedback, "field 'sendFeedbackText'");
        target.sendFeedbackText = finder.castView(view, R.id.trip_details_send_feedback, "field 'sendFeedbackText'");
        view = finder.findRequiredView(source, R.id.refund_learn_more, "field 'learnMoreTextView'");
        target.learnMoreTextView = finder.castView(view, R.id.refund_learn_more, "field 'learnMoreTextView'");
        view = finder.findRequiredView(source, R.id.trip_details_savings_table, "field 'tripDetailsSavingsTable'");
        target.tripDetailsSavingsTable = finder.castView(view, R.id.trip_details_savings_table, "field 'tripDetailsSavingsTable'");
        view = finder.findRequiredView(source, R.id.trip_details_savings_value, "field 'tripDetailsSavingsValue'");
        target.tripDetailsSavingsValue = finder.castView(view, R.id.trip_details_savings_value, "field 'tripDetailsSavingsValue'");
        view = finder.findRequiredView(source, R.id.store_name, "field 'storeName'");
        target.storeName = finder.castView(view, R.id.store_name, "field 'storeName'");
        view = finder.findRequiredView(source, R.id.store_address, "field 'storeAddress'");
        target.storeAddress = finder.castView(view, R.id.store_address, "field 'storeAddress'");
        view = finder.findRequiredView(source, R.id.receipt_footer_line_items, "field 'receiptFooterLineItems'");
        target.receiptFooterLineItems = finder.castView(view, R.id.receipt_footer_line_items, "field 'receiptFooterLineItems'");
        view = finder.findRequiredView(source, R.id.ad_container, "field 'adContainer'");
        target.adContainer = finder.castView(view, R.id.ad_container, "field 'adContainer'");
    }

    /**
     * This must null exactly the fields that bind assigns. A field assigned in bind but left out
     * here keeps its view reachable after unbinding.
     */
    @Override public void unbind(T target) {
        target.refundMessageText = null;
        target.refundMessageHolder = null;
        target.orderId = null;
        target.sendFeedbackText = null;
        target.learnMoreTextView = null;
        target.tripDetailsSavingsTable = null;
        target.tripDetailsSavingsValue = null;
        target.storeName = null;
        target.storeAddress = null;
        target.receiptFooterLineItems = null;
        target.adContainer = null;
    }
}
