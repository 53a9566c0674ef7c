package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class GetDetailedShoppingTripByPurchaseIdInput {

    private final String purchaseId;

    /**
     * purchaseId is required; null throws NullPointerException.
     */
    public GetDetailedShoppingTripByPurchaseIdInput(String purchaseId) {
        this.purchaseId = Preconditions.checkNotNull(purchaseId);
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("purchaseId", getPurchaseId())
                .toString();
    }
}
