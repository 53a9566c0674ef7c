package com.amazon.ihm.richard.util;

import com.amazon.ihm.richard.RichardActivity;

public interface RichardFragment {
    boolean isModal();

    RichardActivity.NavigationMenuIconType getNavigationMenuIconType();

    String getHeaderString();

    int getHeader();

    /**
     * Indicates {@code Fragment#onResume} was called and this fragment was completely inflated and
     * attached to the Activity.
     */
    void onFragmentResume();
}
