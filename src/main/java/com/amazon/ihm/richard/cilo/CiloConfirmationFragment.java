/*
 * Creates the CiLo variant of the removal-confirmation fragment. newInstance packs the store,
 * session, item, order and purchase details into the argument Bundle. The two overrides give this
 * flow its own cart-edit context, "CILO", and submission metric source, "CiloSubmitted".
 */
package com.amazon.ihm.richard.cilo;

import android.os.Bundle;

import com.amazon.ihm.richard.refunds.RemovalConfirmationFragment;

import java.util.Map;

public class CiloConfirmationFragment extends RemovalConfirmationFragment {


    /**
     * Each value is stored under a fixed string key, so those key strings are what ties this
     * factory to the code that reads the arguments.
     */
    public static final CiloConfirmationFragment newInstance(
            String storeId,
            String sessionId,
            String title,
            String fcsku,
            String asin,
            int quantity,
            boolean soldByUnit,
            String imageUrl,
            String orderId,
            String lineItemId,
            String purchaseId,
            Map<String, String> overchargeReasonStringOverrides) {
        CiloConfirmationFragment fragment = new CiloConfirmationFragment();
        Bundle args = new Bundle();
        args.putString("storeId", storeId);
        args.putString("sessionId", sessionId);
        args.putString("title", title);
        args.putString("fcsku", fcsku);
        args.putString("asin", asin);
        args.putInt("quantity", quantity);
        args.putBoolean("soldByUnit", soldByUnit);
        args.putString("imageUrl", imageUrl);
        args.putString("orderId", orderId);
        args.putString("lineItemId", lineItemId);
        // The decrement cap is set equal to the item's quantity; passing quantity 3 stores 3 under
        // both "quantity" and "maxDecrementQuantity".
        args.putInt("maxDecrementQuantity", quantity);
        args.putString("purchaseId", purchaseId);
        // The overcharge-reason overrides go into the same Bundle through the base class helper.
        putOverchargeReasonStringOverrides(args, overchargeReasonStringOverrides);
        // Values set as Fragment arguments are kept by the framework when the fragment is
        // re-created, unlike constructor parameters.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getCartEditContext() {
        return "CILO";
    }

    @Override
    protected String getSubmissionMetricSource() {
        return "CiloSubmitted";
    }
}
