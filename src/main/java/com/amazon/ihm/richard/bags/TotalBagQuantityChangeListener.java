package com.amazon.ihm.richard.bags;

/**
 * BagsListAdapter passes the number of distinct bags with a positive quantity, not a summed item
 * count.
 */
public interface TotalBagQuantityChangeListener {
    /**
     * Called when the quantity of bags chosen has changed.
     * @param newQuantity The new bag quanitity selected.
     */
    void onBagTotalQuantityChanged(int newQuantity);
}
