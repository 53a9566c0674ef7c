package com.amazon.ihm.richard.bags;

import com.amazon.client.metrics.clickstream.UsageInfo;

/**
 *
 * This class contains get instances of clickstream metrics to log in the app for bag fees
 */
public final class BagUsageInfo {

    /**
     * Event names for the two bag taps. Both are logged as pageTouch with page type IHM-DT and
     * Android, and the app version as sub-page type.
     */
    public static final String TAP_ON_BAGS_BUTTON = "TapOnBagsButton";
    public static final String TAP_ON_PURCHASE_BAGS = "TapOnPurchaseBags";

    private BagUsageInfo() {
    }

    /**
     * pageType is IHM-DT and subPageType is App version
     *
     * @param appVersion app version to set as subPageType
     * @return UsageInfo populated with the app version
     */
    public static UsageInfo getTapOnBagsUsageInfo(final String appVersion) {
        return new UsageInfo(TAP_ON_BAGS_BUTTON, "pageTouch", "IHM-DT", "Android").setSubPageType(appVersion);
    }

    /**
     * pageType is IHM-DT and subPageType is App version
     *
     * @param appVersion app version to set as subPageType
     * @return UsageInfo populated with the app version
     */
    public static UsageInfo getTapOnPurchaseBagsUsageInfo(final String appVersion) {
        return new UsageInfo(TAP_ON_PURCHASE_BAGS, "pageTouch", "IHM-DT", "Android").setSubPageType(appVersion);
    }


}
