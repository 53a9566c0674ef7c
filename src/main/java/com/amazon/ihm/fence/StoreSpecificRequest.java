/*
 * Abstract base that holds the store id for store-scoped requests, which subclasses pass up
 * through the constructor.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Inputs of APIs related to a given store Id.
 */
public abstract class StoreSpecificRequest {

    private final String storeId;

    public StoreSpecificRequest(final String storeId) {
        // A null store id fails at construction, so subclasses can rely on getStoreId being
        // non-null.
        this.storeId = Preconditions.checkNotNull(storeId);
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * toStringHelper(this) labels the output with the concrete subclass's simple name.
     */
    @Override
    public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("storeId", getStoreId())
                    .toString();
    }
}
