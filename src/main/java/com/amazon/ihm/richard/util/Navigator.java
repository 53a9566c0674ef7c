package com.amazon.ihm.richard.util;

/**
 * Interface that all Fragments that need to navigate to other Fragments should implement.
 */
public interface Navigator {

    /**
     * Set the NavigationManager for this Fragment so any navigation events can be handled.
     * @param navigationManager
     */
    void setNavigationManager(NavigationManager navigationManager);
}
