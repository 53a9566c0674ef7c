// Stand-in for the ads identity library's AdsIdentity (com.amazon.device.ads.identity, not served by any registry): no ad identity exists, so initializing only logs.
package com.amazon.device.ads.identity;

import android.content.Context;
import android.util.Log;

public final class AdsIdentity {
    private static final String TAG = "AdsIdentity";

    private AdsIdentity() {
    }

    public static void initialize(final Context context) {
        Log.i(TAG, "No ad identity on this device; nothing to initialize for " + context.getPackageName());
    }
}
