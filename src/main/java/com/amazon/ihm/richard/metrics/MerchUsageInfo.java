/*
 * Builds click-stream usage records for scheduled content: product taps, link taps, page opens and
 * widget impressions. Every record uses the same four constructor values and stores the caller's
 * ref marker as its tab ID.
 */
package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.clickstream.UsageInfo;

public final class MerchUsageInfo {
    private MerchUsageInfo() { }

    /**
     * The ASIN is stored both as the page type ID and as the ASIN data, with 0L as the second ASIN
     * value.
     */
    public static UsageInfo productTapped(String refMarker, String asin, String subPageType) {
        return new UsageInfo("ScheduledContent", "pageTouch", "IHM-DT", "Android")
                .setPageAction("Tap")
                .setPageTypeID(asin)
                .setSubPageType(subPageType)
                .setTabID(refMarker)
                .setASINData(asin, 0L);
    }

    public static UsageInfo linkTapped(String refMarker, String subPageType) {
        return new UsageInfo("ScheduledContent", "pageTouch", "IHM-DT", "Android")
                .setSubPageType(subPageType)
                .setPageAction("Tap")
                .setTabID(refMarker);
    }

    /**
     * A page open is a "pageHit" with action "Open", and the promo ID is the page type ID.
     */
    public static UsageInfo merchPageOpened(String refMarker, String promoId) {
        return new UsageInfo("ScheduledContent", "pageHit", "IHM-DT", "Android")
                .setPageAction("Open")
                .setPageTypeID(promoId)
                .setTabID(refMarker);
    }

    /**
     * An impression is still built with "pageTouch"; only the page action "Impression" tells it
     * apart from a link tap.
     */
    public static UsageInfo widgetSeen(String refMarker, String subPageType) {
        return new UsageInfo("ScheduledContent", "pageTouch", "IHM-DT", "Android")
                .setSubPageType(subPageType)
                .setPageAction("Impression")
                .setTabID(refMarker);
    }
}
