/*
 * Request naming one product by asin within a store; the store id is passed to
 * StoreSpecificRequest, and a null asin throws NullPointerException during construction.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class GetProductDetailsInput extends StoreSpecificRequest {

    private final String asin;

    public GetProductDetailsInput(String storeId, String asin) {
        super(storeId);

        this.asin = Preconditions.checkNotNull(asin);
    }

    public String getAsin() {
        return asin;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("storeId", getStoreId())
                .add("asin", getAsin())
                .toString();
    }
}
