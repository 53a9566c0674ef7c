package com.amazon.ihm.richard.bags;

/**
 * Interface that defines a listener for quantity changes in the number of bags a customer wants to purchase.
 */
interface BagQuantityChangeListener {
    /**
     * Indicates the number of bags has changed.
     * 
     * @param bagAssetId the asset id of the bag that has changed.
     * @param quantity the new quantity of bags the customer has selected
     */
    void onBagQuantityChange(String bagAssetId, int quantity);
}
