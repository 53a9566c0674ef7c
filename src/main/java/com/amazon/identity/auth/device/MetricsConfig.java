package com.amazon.identity.auth.device;

import android.content.Context;

/**
 * Whether the library records metrics: only when the metrics client is in the app.
 */
final class MetricsConfig {
    private static final String TAG = "MetricsConfig";
    private static final String METRICS_CLIENT = "com.amazon.client.metrics.AndroidMetricsFactoryImpl";
    private static Boolean sEnabled;

    private MetricsConfig() {
    }

    static synchronized boolean isEnabled() {
        if (sEnabled == null) {
            try {
                Class.forName(METRICS_CLIENT);
                sEnabled = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                Logger2.info(TAG, "No metrics client in the app; metrics are off");
                sEnabled = Boolean.FALSE;
            }
        }
        return sEnabled;
    }

    /**
     * The recorder of the web service call metrics, or null when metrics are off.
     */
    static MetricsReporter2 create(final Context context) {
        return isEnabled() ? new MetricsRecorder2(context, context.getPackageName(), "MAPWebserviceCallMetrics") : null;
    }
}
