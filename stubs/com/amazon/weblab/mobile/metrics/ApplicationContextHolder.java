// Stand-in for com.amazon.weblab.mobile.metrics.ApplicationContextHolder of the weblab client library (not served).
package com.amazon.weblab.mobile.metrics;

import android.content.Context;

/**
 * Holds the application context that the weblab client was created with.
 */
public final class ApplicationContextHolder {
    private static volatile Context sApplicationContext;

    private ApplicationContextHolder() {
    }

    public static void setApplicationContext(final Context context) {
        sApplicationContext = context;
    }

    /**
     * @return the context, or null before a client was created.
     */
    public static Context getApplicationContext() {
        return sApplicationContext;
    }
}
