package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.clickstream.UsageInfo;

import java.util.Locale;

/**
 * Build clickstream usage info for product list view's UI components
 */
public final class ProductListUsageInfo {
    /**
     * The ref tag is the page type ID here; the tap and impression builders use the ASIN instead.
     */
    public static UsageInfo productListingOpened(final String tabId, final String ref) {
        return new UsageInfo("ProductListing", /** primary page type */
                "pageHit", /** secondary page type */
                "IHM-DT", /** page function */
                "Android") /** device type */
                .setPageAction("Open")
                .setPageTypeID(ref)
                .setTabID(tabId)
                ;
    }

    public static UsageInfo productTapped(final String tabId, final String asin) {
        return new UsageInfo("ProductListing", /** primary page type */
                "pageTouch", /** secondary page type */
                "IHM-DT", /** page function */
                "Android") /** device type */
                .setPageAction("Tap")
                .setPageTypeID(asin)
                .setTabID(tabId)
                .setASINData(asin, Long.valueOf(0L))
                ;
    }

    /**
     * pageTypeId goes into the sub page type, and the ASIN takes the page type ID slot.
     */
    public static UsageInfo productSeen(final String tabId, final String pageTypeId, final String asin) {
        return new UsageInfo("ProductListing", /** primary page type */
                "pageTouch", /** secondary page type */
                "IHM-DT", /** page function */
                "Android") /** device type */
                .setPageAction("Impression")
                .setSubPageType(pageTypeId)
                .setPageTypeID(asin)
                .setTabID(tabId)
                .setASINData(asin, Long.valueOf(0L));
    }

    public static UsageInfo productDepth(final String tabId,
                                         final String pageTypeId,
                                         final int totalProducts) {
        // The product count is reported as a string page type ID. Example: 25 becomes "25".
        return new UsageInfo("ProductListing", /** primary page type */
                "pageTouch", /** secondary page type */
                "IHM-DT", /** page function */
                "Android") /** device type */
                .setPageAction("Depth")
                .setSubPageType(pageTypeId)
                .setPageTypeID(String.valueOf(totalProducts))
                .setTabID(tabId)
                ;
    }

    /**
     * Builds the ref marker for a product list item.
     *
     * @param productListRefminorTag product list tag, may be null
     * @param refMinorTag ref minor tag, defaults to "go" when null
     * @return "{refMinorTag}_pl_{productListRefminorTag}", or just the minor tag if no product list tag is given
     */
    public static String productListItemRefMarker(final String productListRefminorTag,
                                                  final String refMinorTag) {
        final String marker;
        // Example: ("abc", null) gives "go_pl_abc", and (null, "x") gives "x".
        final String tag = (refMinorTag == null) ? "go" : refMinorTag;
        if (productListRefminorTag != null) {
            // A fixed locale keeps the marker format the same whatever the device locale is.
            marker = String.format(Locale.US, "%s_%s_%s", tag, "pl",
                    productListRefminorTag);
        } else {
            marker = tag;
        }
        return marker;
    }

    private ProductListUsageInfo() {
        // private constructor, not instantiable
    }
}
