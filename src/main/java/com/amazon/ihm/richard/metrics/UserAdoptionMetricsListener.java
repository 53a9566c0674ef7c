package com.amazon.ihm.richard.metrics;

import android.content.Context;
import android.os.Build;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.util.AndroidUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records data points used to measure user adoption.
 */
public class UserAdoptionMetricsListener {
    /** Logger for the class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(UserAdoptionMetricsListener.class);

    /** Factory used to record metrics. */
    private final MetricsFactory metricsFactory;
    /** The application context. */
    private final Context context;

    /**
     * Constructs an instance of the class. The constructor registers this listener with {@code bus},
     * so this listener does not need to be explicitly registered.
     * @param bus the bus used to transfer events
     * @param metricsFactory the factory used to record metrics
     * @param context the application context
     */
    public UserAdoptionMetricsListener(
            final EventBus bus,
            final MetricsFactory metricsFactory,
            final Context context) {
        bus.register(this);
        this.metricsFactory = metricsFactory;
        this.context = context;
    }

    @Subscribe
    public void onForegroundEvent(final Events.ForegroundEvent foregroundEvent) {
        // With EventBus's default posting thread mode, the handler runs on the thread that posted
        // the event. ForegroundEvent must therefore be posted from the main thread, or this check
        // fires.
        StricterMode.expectMainThread();
        recordAdoptionMetrics();
    }

    private void recordAdoptionMetrics() {
        // Each value becomes its own counter name with a count of 1, so totals per app version or
        // SDK level can be summed across devices. For example, SDK level 28 adds 1 to counter
        // "28".
        final MetricEvent appInfoMetricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "AppVersion");
        final String appVersionMetric = AndroidUtils.getAppVersionMetric(context);
        appInfoMetricEvent.addCounter(appVersionMetric, 1);
        metricsFactory.record(appInfoMetricEvent);

        final MetricEvent appSdkMetricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "AndroidSdkVersion");
        final String sdkVersionMetric = String.valueOf(Build.VERSION.SDK_INT);
        appSdkMetricEvent.addCounter(sdkVersionMetric, 1);
        metricsFactory.record(appSdkMetricEvent);
    }
}
