package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.clickstream.UsageInfo;

import java.util.Locale;

/**
 * UsageInfo builders for the "Discover" page. Taps are "pageTouch" hits, and the sub page type
 * tells full lines of trade apart from the nav bar.
 */
public final class DiscoverUsageInfo {
    public static final String PAGE_TYPE = "Discover";

    public static UsageInfo homeOpened(String tabId) {
        return new UsageInfo(PAGE_TYPE, "pageHit", "IHM-DT", "Android")
                .setPageAction("Open")
                .setTabID(tabId);
    }

    public static UsageInfo fullLineOfTradeTapped(String tabId, String id) {
        return new UsageInfo(PAGE_TYPE, "pageTouch", "IHM-DT", "Android")
                .setPageAction("Tap")
                .setSubPageType("FullLinesOfTrade")
                .setPageTypeID(id)
                .setTabID(tabId);
    }

    public static UsageInfo lineOfTradeTabBarItemTapped(String tabId, String id) {
        return new UsageInfo(PAGE_TYPE, "pageTouch", "IHM-DT", "Android")
                .setPageAction("Tap")
                .setSubPageType("NavLinesOfTrade")
                .setPageTypeID(id)
                .setTabID(tabId);
    }
    
    /**
     * The ref-marker for full line of trades starts with the given prefix and ends with _fl.
     * @param refPrefix the prefix put at the start; "go" when null
     * @return new ref-marker for full line of trades
     */
    public static String fullLinesOfTradeRefMarker(final String refPrefix) {
        // A null prefix gives "go_fl" and "home" gives "home_fl". An empty prefix is kept as is,
        // giving "_fl".
        String prefix = refPrefix == null ? "go" : refPrefix;
        return String.format(Locale.US, "%s_%s", prefix, "fl");
    }

    private DiscoverUsageInfo() {}
}
