/*
 * Builds the clickstream UsageInfo records for the Stores page. Every public method starts from
 * getStoresBaseUsageInfo, which fixes the page type, team name and site variant and takes only the
 * hit type, then chains setters for page action, sub-page type, page type ID and tab ID, where the
 * tab ID always carries the caller's ref marker. Tap and open events identify the store through
 * the page type ID, while the data-only variants reuse that field for a location-services or
 * permission status string.
 */
package com.amazon.ihm.richard.metrics;

import static com.amazon.ihm.richard.metrics.UsageInfoConstants.DISABLED;
import static com.amazon.ihm.richard.metrics.UsageInfoConstants.ENABLED;
import static com.amazon.ihm.richard.metrics.UsageInfoConstants.GRANTED;
import static com.amazon.ihm.richard.metrics.UsageInfoConstants.HIT_TYPE_DATA_ONLY;
import static com.amazon.ihm.richard.metrics.UsageInfoConstants.HIT_TYPE_PAGE_HIT;
import static com.amazon.ihm.richard.metrics.UsageInfoConstants.HIT_TYPE_PAGE_TOUCH;
import static com.amazon.ihm.richard.metrics.UsageInfoConstants.NOT_GRANTED;
import static com.amazon.ihm.richard.metrics.UsageInfoConstants.PAGE_ACTION_OPEN;
import static com.amazon.ihm.richard.metrics.UsageInfoConstants.PAGE_ACTION_TAP;
import static com.amazon.ihm.richard.metrics.UsageInfoConstants.SITE_VARIANT;
import static com.amazon.ihm.richard.metrics.UsageInfoConstants.TEAM_NAME;

import com.amazon.client.metrics.clickstream.UsageInfo;

public final class StoresUsageInfo {
    /**
     * Sub-page names below go into setSubPageType to tell apart where on the Stores page an event
     * happened; they are package-visible, not private.
     */
    static final String PAGE_TYPE_STORE_MAIN = "Stores";
    static final String SUBPAGE_TYPE_STORE_LIST = "StoreList";
    static final String SUBPAGE_TYPE_STORE_DETAIL = "StoreDetail";
    static final String SUBPAGE_TYPE_STORE_MAP = "Map";
    static final String SUBPAGE_TYPE_LOCATION_BUTTON = "LocationBtn";
    static final String SUBPAGE_TYPE_STORE_SELECTION = "StoreSelection";

    private StoresUsageInfo() { }

    /**
     * Only the hit type varies between callers; the other three constructor values are the same
     * for every Stores record.
     */
    private static UsageInfo getStoresBaseUsageInfo(final String eventType) {
        return new UsageInfo(PAGE_TYPE_STORE_MAIN, eventType, TEAM_NAME, SITE_VARIANT);
    }

    /**
     * A page hit with no sub-page type or page type ID, unlike the data-only records sent for the
     * same open.
     */
    public static UsageInfo storeMainPageOpened(final String refMarker) {
        return getStoresBaseUsageInfo(HIT_TYPE_PAGE_HIT)
                .setPageAction(PAGE_ACTION_OPEN).setTabID(refMarker);
    }

    /**
     * For example, isEnabled true gives a data-only record with sub-page "LocationServices" and
     * page type ID "Enabled"; false gives "Disabled".
     */
    public static UsageInfo storeMainPageOpenedWithLocationServicesEnabled(
            final boolean isEnabled, final String refMarker) {
        return getStoresBaseUsageInfo(HIT_TYPE_DATA_ONLY)
                .setPageAction(PAGE_ACTION_OPEN)
                .setSubPageType("LocationServices")
                .setPageTypeID(isEnabled ? ENABLED : DISABLED)
                .setTabID(refMarker);
    }

    /**
     * Same shape as the location-services record but with sub-page "LocationPermission"; isGranted
     * false yields page type ID "NotGranted".
     */
    public static UsageInfo storeMainPageOpenedWithLocationPermissionsGranted(
            final boolean isGranted, final String refMarker) {
        return getStoresBaseUsageInfo(HIT_TYPE_DATA_ONLY)
                .setPageAction(PAGE_ACTION_OPEN)
                .setSubPageType("LocationPermission")
                .setPageTypeID(isGranted ? GRANTED : NOT_GRANTED)
                .setTabID(refMarker);
    }

    /**
     * The tap itself is a page touch; its status companions below share the same sub-page and
     * action but use the data-only hit type.
     */
    public static UsageInfo storeLocationButtonClicked(final String refMarker) {
        return getStoresBaseUsageInfo(HIT_TYPE_PAGE_TOUCH)
                .setSubPageType(SUBPAGE_TYPE_LOCATION_BUTTON)
                .setPageAction(PAGE_ACTION_TAP)
                .setTabID(refMarker);
    }

    /**
     * Differs from storeLocationButtonClicked only in hit type and in carrying "Enabled" or
     * "Disabled" as the page type ID.
     */
    public static UsageInfo storeLocationButtonClickedWithLocationServicesEnabled(
            final boolean isEnabled, final String refMarker) {
        return getStoresBaseUsageInfo(HIT_TYPE_DATA_ONLY)
                .setSubPageType(SUBPAGE_TYPE_LOCATION_BUTTON)
                .setPageAction(PAGE_ACTION_TAP)
                .setPageTypeID(isEnabled ? ENABLED : DISABLED)
                .setTabID(refMarker);
    }

    /**
     * Carries "Granted" or "NotGranted" in the page type ID; without the hit type it would match
     * the services record's sub-page and action.
     */
    public static UsageInfo storeLocationButtonClickedWithLocationPermissionsGranted(
            final boolean isGranted, final String refMarker) {
        return getStoresBaseUsageInfo(HIT_TYPE_DATA_ONLY)
                .setSubPageType(SUBPAGE_TYPE_LOCATION_BUTTON)
                .setPageAction(PAGE_ACTION_TAP)
                .setPageTypeID(isGranted ? GRANTED : NOT_GRANTED)
                .setTabID(refMarker);
    }

    /**
     * The store ID becomes the page type ID; list taps and map taps differ only in sub-page type
     * ("StoreList" versus "Map").
     */
    public static UsageInfo clickedStoreInStoreList(
            final String storeId, final String refMarker) {
        return getStoresBaseUsageInfo(HIT_TYPE_PAGE_TOUCH)
                .setSubPageType(SUBPAGE_TYPE_STORE_LIST)
                .setPageTypeID(storeId)
                .setTabID(refMarker)
                .setPageAction(PAGE_ACTION_TAP);
    }

    public static UsageInfo clickedStoreOnMap(
            final String storeId, final String refMarker) {
        return getStoresBaseUsageInfo(HIT_TYPE_PAGE_TOUCH)
                .setSubPageType(SUBPAGE_TYPE_STORE_MAP)
                .setPageTypeID(storeId)
                .setTabID(refMarker)
                .setPageAction(PAGE_ACTION_TAP);
    }


    /**
     * Uses a page-touch hit type with the Open action, whereas opening the main Stores page is
     * sent as a page hit.
     */
    public static UsageInfo storeDetailOpened(final String storeId, final String refMarker) {
        return getStoresBaseUsageInfo(HIT_TYPE_PAGE_TOUCH)
                .setPageAction(PAGE_ACTION_OPEN)
                .setSubPageType(SUBPAGE_TYPE_STORE_DETAIL)
                .setPageTypeID(storeId)
                .setTabID(refMarker);
    }

    /**
     * Selecting a store from its detail page is reported as a tap under the "StoreSelection"
     * sub-page, not under "StoreDetail".
     */
    public static UsageInfo storeDetailStoreSelected(final String storeId, final String refMarker) {
        return getStoresBaseUsageInfo(HIT_TYPE_PAGE_TOUCH)
                .setSubPageType(SUBPAGE_TYPE_STORE_SELECTION)
                .setPageAction(PAGE_ACTION_TAP)
                .setPageTypeID(storeId)
                .setTabID(refMarker);
    }
}
