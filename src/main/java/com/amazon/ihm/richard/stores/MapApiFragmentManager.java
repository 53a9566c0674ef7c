package com.amazon.ihm.richard.stores;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.here.android.mpa.mapping.SupportMapFragment;

/**
 * Class that adds the {@link SupportMapFragment} to be used by the Map Api Manager.
 */
public class MapApiFragmentManager {

    /**
     * Method that replaces the view in a {@link FragmentManager} with a new {@link SupportMapFragment}
     *
     * @param fragmentManager the {@link FragmentManager} to update
     * @param viewResource    the layout resource id in which to place the new {@link SupportMapFragment}
     * @return the newly updated fragment
     */
    public Fragment getMapFragment(FragmentManager fragmentManager, int viewResource) {
        // A new fragment is made on every call, and it replaces whatever the container held.
        final SupportMapFragment fragment = new SupportMapFragment();
        // commitNow runs the transaction before returning, so the fragment is already attached
        // when the caller initializes it.
        fragmentManager.beginTransaction().replace(viewResource, fragment).commitNow();
        return fragment;
    }
}
