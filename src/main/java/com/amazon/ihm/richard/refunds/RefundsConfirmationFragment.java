/*
 * Confirmation screen for removing items from a completed order, used for refunds: a static
 * factory packs the item, order and purchase details into the fragment's arguments, and two
 * overrides give the parent class a fixed edit context and submission metric source.
 */
package com.amazon.ihm.richard.refunds;

import android.os.Bundle;

import java.util.Map;

/**
 * Removal confirmation fragment for refunds of completed line items.
 */
public class RefundsConfirmationFragment extends RemovalConfirmationFragment {

    /**
     * Values go into the arguments bundle rather than fields so they survive when Android
     * recreates the fragment.
     */
    public static final RefundsConfirmationFragment newInstance(
            final String storeId,
            final String sessionId,
            final String title,
            final String fcsku,
            final String asin,
            final int currentQuantity,
            final boolean soldByUnit,
            final String imageUrl,
            final String orderId,
            final String lineItemId,
            final int maxDecrementQuantity,
            final String purchaseId,
            final Map<String, String> reasonToOverrideText
    ) {
        final RefundsConfirmationFragment fragment = new RefundsConfirmationFragment();
        final Bundle args = new Bundle();
        args.putString("storeId", storeId);
        args.putString("sessionId", sessionId);
        args.putString("title", title);
        args.putString("fcsku", fcsku);
        args.putString("asin", asin);
        // currentQuantity is stored under the key "quantity", not under its parameter name.
        args.putInt("quantity", currentQuantity);
        args.putBoolean("soldByUnit", soldByUnit);
        args.putString("imageUrl", imageUrl);
        args.putString("orderId", orderId);
        args.putString("lineItemId", lineItemId);
        args.putInt("maxDecrementQuantity", maxDecrementQuantity);
        args.putString("purchaseId", purchaseId);
        // An inherited helper writes the reason-to-text overrides into the same bundle, so it runs
        // before setArguments.
        putOverchargeReasonStringOverrides(args, reasonToOverrideText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getCartEditContext() {
        // Same constant for every instance of this screen.
        return "COMPLETED";
    }

    @Override
    protected String getSubmissionMetricSource() {
        // Same label for every submission recorded from this screen.
        return "RefundSubmitted";
    }
}
