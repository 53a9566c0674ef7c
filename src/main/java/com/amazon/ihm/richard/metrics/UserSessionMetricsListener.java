/*
 * Turns app lifecycle events from the event bus into session and crash metrics. Foreground events
 * start a session timer, and a later background or crash event ends the session with one
 * "UserSession" event. Crashes also record a "Crash" event that says whether the app was in the
 * foreground. All handlers expect the main thread, and each lifecycle change is also passed to the
 * bandwidth tracker.
 */
package com.amazon.ihm.richard.metrics;

import android.os.SystemClock;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.util.FileUtils;
import com.amazon.ihm.richard.util.Supplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Listens for various events and collects metrics for reporting.
 */
public class UserSessionMetricsListener {
    private final RichardApplication application;

    private final MetricsFactory metricsFactory;

    private final UserSessionBandwidthUsageTracker bandwidthUsageTracker;

    /**
     * Only the first recorded session end reports ColdStart as 1; it is cleared once that event is
     * built.
     */
    private boolean isColdStart = true;

    /**
     * Uses elapsedRealtime, so session length is not changed by wall-clock adjustments.
     */
    private long sessionStartTime;

    private boolean isInForeground;

    public UserSessionMetricsListener(
            RichardApplication application, EventBus eventBus, MetricsFactory metricsFactory) {
        this.application = application;

        eventBus.register(this);

        this.metricsFactory = metricsFactory;
        this.bandwidthUsageTracker =
                new UserSessionBandwidthUsageTracker(application, metricsFactory);

    }

    @Subscribe
    public void onForegroundEvent(Events.ForegroundEvent foregroundEvent) {
        StricterMode.expectMainThread();
        isInForeground = true;

        sessionStartTime = SystemClock.elapsedRealtime();
        bandwidthUsageTracker.onAppForeground();
    }

    @Subscribe
    public void onBackgroundEvent(Events.BackgroundEvent backgroundEvent) {
        StricterMode.expectMainThread();
        // A background event with no foreground before it records nothing, and the flag reset
        // means a second background event records nothing either.
        if (isInForeground) {
            recordSessionEnd(null);
            isInForeground = false;
        }

        bandwidthUsageTracker.onAppBackground();
    }

    @Subscribe
    public void onCrashEvent(Events.CrashEvent crashEvent) {
        StricterMode.expectMainThread();
        if (isInForeground) {
            // A foreground crash ends the session with Crash set to 1 and also records a separate
            // Crash event.
            recordSessionEnd(crashEvent.throwable);
            recordCrash(true, crashEvent.throwable);
        } else {
            recordCrash(false, crashEvent.throwable);
        }
    }

    private void recordSessionEnd(Throwable throwable) {
        long now = SystemClock.elapsedRealtime();

        final MetricEvent metricEvent =
                metricsFactory.createMetricEvent(
                        "IhmRichard-prod", "UserSession");

        // Cold start
        metricEvent.addCounter("ColdStart", isColdStart ? 1.0 : 0.0);

        isColdStart = false;

        // Session time
        metricEvent.addTimer("Time", now - sessionStartTime);

        // Crash?
        if (throwable != null) {
            metricEvent.addCounter("Crash", 1.0);
            MetricsHelper.annotate(metricEvent, throwable);
        } else {
            metricEvent.addCounter("Crash", 0.0);
        }

        // Cache size.
        MetricsHelper.recordCounterAsync(
                application,
                "UserSession",
                "CacheSize",
                new Supplier<Double>() {
                    @Override
                    public Double get() {
                        return (double)FileUtils.getDirectorySize(application.getCacheDir());
                    }
                });

        metricsFactory.record(metricEvent);
    }

    private void recordCrash(boolean isInForeground, Throwable throwable) {
        final MetricEvent metricEvent =
                metricsFactory.createMetricEvent("IhmRichard-prod", "Crash");

        // Exactly one of the two counters is 1.0; a foreground crash gives Background 0 and
        // Foreground 1.
        metricEvent.addCounter("Background", isInForeground ? 0.0 : 1.0);
        metricEvent.addCounter("Foreground", !isInForeground ? 0.0 : 1.0);

        MetricsHelper.annotate(metricEvent, throwable);

        metricsFactory.record(metricEvent);
    }
}
