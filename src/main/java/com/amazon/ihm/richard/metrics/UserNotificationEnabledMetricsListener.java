package com.amazon.ihm.richard.metrics;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.UsageInfo;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Records info about whether notifications are enabled.
 */
public class UserNotificationEnabledMetricsListener {

    private final RichardApplication application;

    /** Factory used to record metrics. */
    private final MetricsFactory metricsFactory;


    /**
     * Constructs an instance of the class. The constructor registers this listener with bus,
     * so this listener does not need to be explicitly registered.
     * @param application the application
     * @param bus the bus used to transfer events
     * @param metricsFactory the factory used to record metrics
     */
    public UserNotificationEnabledMetricsListener(
            final RichardApplication application,
            final EventBus bus,
            final MetricsFactory metricsFactory) {
        this.application = application;
        bus.register(this);
        this.metricsFactory = metricsFactory;
    }

    @Subscribe
    public void onForegroundEvent(final Events.ForegroundEvent foregroundEvent) {
        recordNotificationsEnabledMetric();
    }

    /**
     * The setting is read anew on every foreground event, so a change the user makes in system
     * settings shows up on the next foreground. The same flag goes both into the usage info and
     * into the 1-or-0 "NotificationsEnabled" counter.
     */
    private void recordNotificationsEnabledMetric() {
        final Context context = application.getApplicationContext();
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        final boolean notificationsEnabled = manager.areNotificationsEnabled();
        final UsageInfo appForegroundUsageInfo = NotificationEnabledUsageInfo.appForegroundOpened(notificationsEnabled);
        final RichardApplication app = RichardApplication.fromContext(application.getApplicationContext());
        // The event is built by the application's click stream helper but recorded through the
        // injected metricsFactory.
        final MetricEvent metricEvent = app.getClickstreamMetricsHelper()
                .createClickStreamMetricEvent("AppForeground", null, appForegroundUsageInfo);
        metricEvent.addCounter("NotificationsEnabled",
                notificationsEnabled ? 1 : 0);
        metricsFactory.record(metricEvent);
    }
}
