package com.amazon.ihm.richard.util;

import android.support.v4.app.Fragment;

/**
 * Classes needing to receive callbacks about navigation requests between fragments should implement this interface
 */
public interface NavigationManager {

    /**
     * Navigate back to the previous view in the back stack
     */
    void navigateBack();

    /**
     * Navigate to the provided Fragment
     *
     * @param navigatingFragment
     * @param <T>
     */
    <T extends Fragment & Navigator> void navigateTo(T navigatingFragment);
}
