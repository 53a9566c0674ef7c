/*
 * Initializes the ads identity component for the given context, unless the ads gate reports it
 * disabled for that context.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.device.ads.identity.AdsIdentity;

public class AdsIdentityInitializer {
    public void initializeAdsIdentity(final Context context) {
        if (!AmazonAdsGate.isDisabled(context)) {
            AdsIdentity.initialize(context);
        }
    }
}
