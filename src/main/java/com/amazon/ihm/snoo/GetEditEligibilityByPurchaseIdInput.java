/*
 * Holds one purchase id as a final field and prints it through the Guava toString helper; a null
 * id is stored and printed as given.
 */
package com.amazon.ihm.snoo;

import com.google.common.base.MoreObjects;

public class GetEditEligibilityByPurchaseIdInput {

    private final String purchaseId;

    public GetEditEligibilityByPurchaseIdInput(String purchaseId) {
        this.purchaseId = purchaseId;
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
