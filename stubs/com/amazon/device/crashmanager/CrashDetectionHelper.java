// Stand-in for the device crash manager's CrashDetectionHelper (com.amazon.device.crashmanager, not served by any registry): records uncaught exceptions as metric events; nothing is uploaded.
package com.amazon.device.crashmanager;

import android.content.Context;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.device.utils.OAuthHelper;

/**
 * Installs a default uncaught-exception handler that records each crash through the metrics
 * factory (program "CrashManager", source "Crash") and then hands the exception on to the handler
 * that was installed before it.
 */
public final class CrashDetectionHelper {

    private CrashDetectionHelper() {
    }

    public static void setUpCrashDetection(final String deviceType, final String deviceId,
                                           final OAuthHelper oAuthHelper, final MetricsFactory metricsFactory,
                                           final Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable) {
                try {
                    final MetricEvent event = metricsFactory.createMetricEvent("CrashManager", "Crash");
                    event.addCounter("Crash", 1);
                    event.addString("Exception", throwable.getClass().getName());
                    event.addString("Thread", thread.getName());
                    event.addString("DeviceType", deviceType);
                    event.addString("DeviceId", deviceId);
                    metricsFactory.record(event);
                } finally {
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            }
        });
    }
}
