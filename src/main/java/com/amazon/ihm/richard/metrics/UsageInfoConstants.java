/*
 * Shared string values for clickstream UsageInfo fields: hit types, page actions, team name, site
 * variant, the ref-tag prefix and status words. StoresUsageInfo imports them statically, and
 * RefMarkerConstants builds its ref markers on DEFAULT_REF_TAG_PREFIX.
 */
package com.amazon.ihm.richard.metrics;

/**
 * This helper class contains the constant used for ClickStream event in the
 * app.
 */
public final class UsageInfoConstants {
    /**
     * Hit Types
     */
    public static final String HIT_TYPE_PAGE_HIT = "pageHit";
    public static final String HIT_TYPE_PAGE_TOUCH = "pageTouch";
    public static final String HIT_TYPE_POPUP = "popUp";
    /**
     * StoresUsageInfo uses this hit type for its location-services and permission status records.
     */
    public static final String HIT_TYPE_DATA_ONLY = "dataOnly";
    /**
     * Page Actions
     */
    public static final String PAGE_ACTION_DEPTH = "Depth";
    public static final String PAGE_ACTION_IMPRESSION = "Impression";
    public static final String PAGE_ACTION_OPEN = "Open";
    public static final String PAGE_ACTION_TAP = "Tap";
    public static final String PAGE_ACTION_ZOOM_PAN = "ZoomPan";
    public static final String PAGE_ACTION_OPEN_NO_ADA = "OpenNoADA";
    public static final String PAGE_ACTION_OPEN_ADA = "OpenADA";
    /**
     * Team Name
     */
    public static final String TEAM_NAME = "IHM-DT";
    /**
     * Site Variant
     */
    public static final String SITE_VARIANT = "Android";
    /**
     * Default Ref Tag Prefix
     */
    public static final String DEFAULT_REF_TAG_PREFIX = "go";
    /**
     * GPS location
     */
    public static final String ENABLED = "Enabled";
    /**
     * ENABLED and DISABLED are written as the page type ID of the location-services records.
     */
    public static final String DISABLED = "Disabled";

    /**
     * GRANTED and NOT_GRANTED are written as the page type ID of the location-permission records.
     */
    public static final String GRANTED = "Granted";
    public static final String NOT_GRANTED = "NotGranted";
    /**
     * Private so the holder cannot be instantiated.
     */
    private UsageInfoConstants() { }
}
