/*
 * Checks whether a purchase can be edited: the loader keeps a purchase id, and when its superclass
 * calls loadInBackgroundInternal it asks the application's Fence client for that purchase's
 * edit-eligibility result.
 */
package com.amazon.ihm.richard.refunds;

import android.content.Context;

import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.snoo.GetEditEligibilityByPurchaseIdInput;
import com.amazon.ihm.snoo.GetEditEligibilityByPurchaseIdOutput;

/**
 * Calls GetEditEligibilityByPurchaseId through the Fence client and returns the result as a {@link GetEditEligibilityByPurchaseIdOutput}.
 */
public class GetEditEligibilityByPurchaseIdLoader extends ExceptionHandlingAsyncTaskLoader<GetEditEligibilityByPurchaseIdOutput> {
    /**
     * Set once in the constructor and sent unchanged on every load, including reloads.
     */
    private final String purchaseId;

    public GetEditEligibilityByPurchaseIdLoader(Context context, final String purchaseId) {
        super(context);
        this.purchaseId = purchaseId;
    }

    @Override
    protected GetEditEligibilityByPurchaseIdOutput loadInBackgroundInternal() throws Exception {
        // The client is looked up through the application on each load, and exceptions from the
        // call are passed up to the superclass unchanged.
        return RichardApplication.fromContext(getContext()).getFenceClient().newGetEditEligibilityByPurchaseIdCall().call(
                new GetEditEligibilityByPurchaseIdInput(purchaseId));
    }
}
