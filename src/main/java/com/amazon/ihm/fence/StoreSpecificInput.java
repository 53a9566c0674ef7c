package com.amazon.ihm.fence;

/**
 * Inputs of APIs requiring a given store Id.
 */
public interface StoreSpecificInput {

    /**
     * StoreId specifying which store the operation applies to.
     */
    public String getStoreId();
}
