package com.amazon.identity.auth.device;

import android.content.Context;
import android.provider.Settings;

/**
 * Whether the ad identity may be set up: not when the user has limited ad tracking.
 */
final class AmazonAdsGate {
    private static final String LIMIT_AD_TRACKING = "limit_ad_tracking";

    private AmazonAdsGate() {
    }

    static boolean isDisabled(final Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), LIMIT_AD_TRACKING, 0) != 0;
    }
}
