// Stand-in for com.amazon.weblab.mobile.experimental.PlatformWeblabs of the weblab client library (not served).
package com.amazon.weblab.mobile.experimental;

/**
 * Weblabs that switch behaviour of the weblab client itself. Their assignments reach
 * {@link PlatformWeblabsGlobalState} when a client receives them.
 */
public enum PlatformWeblabs {
    DWR_CACHE_FIX("MOBILE_WEBLAB_DWR_CACHE_FIX"),
    MLS_VS_DCM_TEST("MOBILE_WEBLAB_MLS_VS_DCM_TEST");

    private final String mWeblabName;

    PlatformWeblabs(final String weblabName) {
        mWeblabName = weblabName;
    }

    public String getWeblabName() {
        return mWeblabName;
    }
}
