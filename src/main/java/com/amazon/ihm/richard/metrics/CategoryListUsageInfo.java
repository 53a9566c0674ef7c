/*
 * Builds UsageInfo records for the category list screen, each under page type CategoryListing with
 * the IHM-DT and Android fields. Opening is recorded as a pageHit, while taps, impressions and
 * scroll depth are recorded as pageTouch. A separate method formats the ref-marker string.
 */
package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.clickstream.UsageInfo;

import java.util.Locale;

/**
 * Helper class for creating commonly used UsageInfo fields for CategoryListFragment
 */
public final class CategoryListUsageInfo {

    private CategoryListUsageInfo() {}

    public static UsageInfo categoryListingOpened(final String pageId, final String refTag) {
        return new UsageInfo("CategoryListing", "pageHit", "IHM-DT", "Android")
                .setPageAction("Open")
                .setPageTypeID(refTag)
                .setTabID(pageId);
    }

    public static UsageInfo categoryTapped(final String pageId, final String refTag) {
        return new UsageInfo("CategoryListing", "pageTouch", "IHM-DT", "Android")
                .setPageAction("Tap")
                .setPageTypeID(refTag)
                .setTabID(pageId);
    }

    public static UsageInfo categorySeen(final String pageId, final String categoryCategoryId, final String refTag) {
        return new UsageInfo("CategoryListing", "pageTouch", "IHM-DT", "Android")
                .setPageAction("Impression")
                .setSubPageType(categoryCategoryId)
                .setPageTypeID(refTag)
                .setTabID(pageId);
    }

    /**
     * Depth goes into the page-type ID as decimal text, so 3 becomes "3", in the field where the
     * other builders put the ref tag.
     */
    public static UsageInfo categoriesDepth(final String pageId, final String parentCategoryId, final int depth) {
        return new UsageInfo("CategoryListing", "pageTouch", "IHM-DT", "Android")
                .setPageAction("Depth")
                .setSubPageType(parentCategoryId)
                .setPageTypeID(String.valueOf(depth))
                .setTabID(pageId);
    }

    public static String categoryListRefMarker(final String categoryId, final String refSuffix) {
        // Joins suffix, "c" and category ID with underscores, and uses go when the suffix is null.
        // For example, ("42", null) gives go_c_42 and ("42", "nav") gives nav_c_42.
        return String.format(Locale.US, "%s_%s_%s", refSuffix == null ? "go" : refSuffix, "c", categoryId);
    }
}
