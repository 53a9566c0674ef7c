package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.clickstream.UsageInfo;

/**
 * Builds clickstream usage info for product detail modal view's UI components
 */

public final class ProductDetailUsageInfo {

    /**
     * The ASIN is used both as the page type ID and as the ASIN data, which is given a value of 0.
     */
    public static UsageInfo productPopoutOpened(final String tabId, final String asin) {
        return new UsageInfo("ProductPopout", /** primary page type */
                "popUp", /** secondary page type */
                "IHM-DT", /** page function */
                "Android") /** device type */
                .setPageAction("Open")
                .setPageTypeID(asin)
                .setTabID(tabId)
                .setASINData(asin, Long.valueOf(0L))
                ;
    }

    /**
     * Same identifiers as productPopoutOpened. The "ProductImage" sub page type with the "ZoomPan"
     * action separates image gestures from opening the popout.
     */
    public static UsageInfo mainImageZoomedPanned(final String tabId, final String asin) {
        return new UsageInfo("ProductPopout", /** primary page type */
                "pageTouch", /** secondary page type */
                "IHM-DT", /** page function */
                "Android") /** device type */
                .setPageAction("ZoomPan")
                .setSubPageType("ProductImage")
                .setPageTypeID(asin)
                .setTabID(tabId)
                .setASINData(asin, Long.valueOf(0L))
                ;
    }

    private ProductDetailUsageInfo() {
        // private constructor, not instantiable
    }
}
