package com.amazon.ihm.richard.metrics;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

/**
 * This helper class contains the constants used for Ref Marker in the app.
 */
public final class RefMarkerConstants {
    /**
     * This must be declared before the constants below because static fields initialise in source
     * order. Placed below them, it would still be null when they are built, and class loading
     * would fail.
     */
    private static final Joiner REF_MARKER_JOINER = Joiner.on("_");
    /**
     * Constants to be used in the Discover tab.
     */
    public static final String NAV_DISCOVER = appendToDefaultPrefix("nm");
    public static final String NAV_STORES = appendToDefaultPrefix("ns");
    /**
     * Markers are underscore-joined segments under the default prefix "go". For example,
     * DISCOVER_PREFIX is "go_d" and DISCOVER_STORE_SUMMARY is "go_d_ss".
     */
    public static final String DISCOVER_PREFIX = appendToDefaultPrefix("d");
    public static final String DISCOVER_STORE_SUMMARY = append(DISCOVER_PREFIX, "ss");
    public static final String DISCOVER_CATEGORY_NAV_BAR = append(DISCOVER_PREFIX, "nb");
    /**
     * Constants to be used in the Store Location page.
     */
    public static final String STORE_LIST_ENTRY_TAP = appendToDefaultPrefix("sl");
    public static final String STORE_MAP_MARKER_TAP = appendToDefaultPrefix("m");
    /**
     * Constants to be used in the Store Details page.
     */
    public static final String STORE_DETAIL_PREFIX = appendToDefaultPrefix("sd");
    public static final String STORE_DETAIL_DISCOVER = append(STORE_DETAIL_PREFIX, "d");
    /**
     * Constants to be used in the Key screen.
     */
    public static final String KEY_PREFIX = appendToDefaultPrefix("k");
    public static final String KEY_STORE_SUMMARY = append(KEY_PREFIX, "ss");
    /**
     * Constants to be used in the Marketing Push Notification.
     */
    public static final String MARKETING_PUSH_NOTIFICATION = appendToDefaultPrefix("mpn");
    private static String appendToDefaultPrefix(String refTag) {
        Preconditions.checkNotNull(refTag);
        return append(UsageInfoConstants.DEFAULT_REF_TAG_PREFIX, refTag);
    }
    /**
     * Joiner.on without a null substitute throws on a null segment, so every segment must be
     * non-null.
     */
    private static String append(String... refTags) {
        return REF_MARKER_JOINER.join(refTags);
    }
    private RefMarkerConstants() { }
}
