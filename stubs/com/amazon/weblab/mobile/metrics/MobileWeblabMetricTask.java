// Stand-in for com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask of the weblab client library (not served): metrics go to the log.
package com.amazon.weblab.mobile.metrics;

import android.util.Log;

/**
 * Records the weblab client's metrics. No metrics service is reached: each metric is written to
 * the log, tagged with the client's identifier.
 */
public final class MobileWeblabMetricTask {
    private static final String TAG = "MobileWeblabMetric";

    private MobileWeblabMetricTask() {
    }

    public static void logMetric(final String name, final String clientIdentifier) {
        logMetric(name, clientIdentifier, 1);
    }

    public static void logMetric(final String name, final String clientIdentifier, final int count) {
        Log.d(TAG, clientIdentifier + " " + name + " count=" + count);
    }

    public static void logHighPriorityMetric(final String name, final String clientIdentifier, final int count) {
        Log.i(TAG, clientIdentifier + " " + name + " count=" + count);
    }

    public static void logErrorMetric(final String name, final String message, final String clientIdentifier) {
        Log.w(TAG, clientIdentifier + " " + name + " error=" + message);
    }

    public static void logTimerMetric(final String name, final double timeInMillis, final String clientIdentifier) {
        Log.d(TAG, clientIdentifier + " " + name + " time=" + timeInMillis + "ms");
    }
}
