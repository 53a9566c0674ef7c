/*
 * Builds the click-stream usage records for the deprecation modal: one for the modal being shown
 * and one for each of its two taps. All three share the last two constructor values and take the
 * sub-page type from the caller; only the tap records set the page action "Tap".
 */
package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.clickstream.UsageInfo;

public final class DeprecationModalUsageInfo {

     /**
      * These names are the first constructor argument of the records built below.
      */
     public static final String DEPRECATION_MODAL_SHOWN = "DeprecationModalShown";
     public static final String TAP_ON_CLOSE_DEPRECATION_MODAL = "TapOnCloseDeprecationModal";
     public static final String TAP_OPEN_MSHOP_DEPRECATION_MODAL = "TapOpenMshopDeprecationModal";

    
    private DeprecationModalUsageInfo() { }

    public static UsageInfo getDeprecationModalShownUsageInfo(final String subPageType) {
        // Uses "popUp" rather than "pageTouch", as the modal is shown and not tapped.
        return new UsageInfo(DEPRECATION_MODAL_SHOWN, "popUp", "IHM-DT", "Android")
                .setSubPageType(subPageType);
    }

    public static UsageInfo getTapOpenMshopDeprecationModalUsageInfo(final String subPageType) {
        return new UsageInfo(TAP_OPEN_MSHOP_DEPRECATION_MODAL, "pageTouch", "IHM-DT", "Android")
                .setPageAction("Tap")
                .setSubPageType(subPageType);
    }

    public static UsageInfo getTapOnCloseDeprecationModalUsageInfo(final String subPageType) {
        return new UsageInfo(TAP_ON_CLOSE_DEPRECATION_MODAL, "pageTouch", "IHM-DT", "Android")
                .setPageAction("Tap")
                .setSubPageType(subPageType);
    }
}
