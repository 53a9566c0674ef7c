/*
 * Adds a check on whether selecting a store id should exit.
 */
package com.amazon.ihm.richard.stores;

import com.amazon.ihm.richard.util.NavigationManager;

public interface StoreMapBottomSheetNavigationManager extends NavigationManager {
    boolean shouldExitOnSelectStore(String storeId);
}
