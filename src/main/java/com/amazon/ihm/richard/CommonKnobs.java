package com.amazon.ihm.richard;

/**
 * Names of knobs that are used across multiple flavors of this app.
 */
public final class CommonKnobs {

    // Prevent instantiation as this class is simply a collection of constants.
    private CommonKnobs() { }

    /**
     * Knobs are looked up by these exact strings, so changing a value changes which setting is
     * read.
     */
    public static final String ENABLE_DEBUG = "enable_debug";
    public static final String APP_ENDPOINT = "app_endpoint";
    public static final String ENABLE_REFUNDS = "enable_refunds";
    public static final String FENCE_FLAKINESS = "fence_flakiness";
    public static final String FENCE_DELAY = "fence_delay";
    public static final String ENABLE_CERTIFICATE_PINNING = "enable_certificate_pinning";
    public static final String ENABLE_LIVE_CART = "enable_live_cart";
    public static final String FORCE_UPGRADE = "force_upgrade";
}
