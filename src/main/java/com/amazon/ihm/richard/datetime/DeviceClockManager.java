/*
 * Estimates server time by keeping the difference between a server timestamp and the device clock,
 * in milliseconds, in SharedPreferences under one key. The constructor registers the instance on
 * the EventBus, so sign-in and authenticated-foreground events start a background refresh through
 * an AsyncTask on the injected executor. getEstimatedServerTime adds the stored offset to the
 * local clock, and does a blocking refresh first if no offset has been stored yet. Each successful
 * refresh compares the new offset with the previous one and posts ForceKeyRefreshEvent when they
 * differ by more than 30 seconds, then records a metric event.
 */
package com.amazon.ihm.richard.datetime;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetServerTimestampV2Input;
import com.amazon.ihm.fence.GetServerTimestampV2Output;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.authentication.AuthenticationManager;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of device clock drift, as compared to the server clock.
 */
public class DeviceClockManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceClockManager.class);
    /**
     * 30 seconds expressed as 30,000 ms; a change in offset larger than this between two refreshes
     * forces a key refresh.
     */
    private static final long SERVER_TIME_OFFSET_KEY_REGENERATION_THRESHOLD_MS =
            TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
    /**
     * Preference key holding the latest offset (server time minus device time) in milliseconds.
     */
    private static final String ESTIMATED_SERVER_TIME_CLOCK_OFFSET_KEY = "ClockOffset";
    private static final String IHM_METRICS_DOMAIN = "IhmRichard-prod";
    private static final String CLASS_NAME = "DeviceClockManager";

    private final FenceClient fenceClient;
    private final SharedPreferences sharedPreferences;
    private final MetricsFactory metricsFactory;
    private final AuthenticationManager authenticationManager;
    private final Executor taskExecutor;
    private final EventBus eventBus;

    public DeviceClockManager(final SharedPreferences sharedPreferences,
                              final FenceClient fenceClient,
                              final MetricsFactory metricsFactory,
                              final AuthenticationManager authenticationManager,
                              final EventBus eventBus,
                              final Executor taskExecutor) {
        this.fenceClient = fenceClient;
        this.sharedPreferences = sharedPreferences;
        this.metricsFactory = metricsFactory;
        this.authenticationManager = authenticationManager;
        this.taskExecutor = taskExecutor;
        this.eventBus = eventBus;
        // Registering here makes the @Subscribe handlers below live for as long as the EventBus
        // holds this instance.
        eventBus.register(this);
    }

    private void updateEstimatedServerTimeAsync() {
        // Runs the blocking refresh off the calling thread on the supplied executor, so event
        // handlers return at once.
        new GetDeviceClockOffsetTask().executeOnExecutor(taskExecutor);
    }

    public DateTime getEstimatedServerTime() {
        final long offsetInMs;

        // Long.MIN_VALUE marks "never stored"; only then does this call block on a network round
        // trip before answering.
        if (sharedPreferences.getLong(ESTIMATED_SERVER_TIME_CLOCK_OFFSET_KEY, Long.MIN_VALUE) == Long.MIN_VALUE) {
            LOGGER.debug("Offset not found. Blocking to get offset from server.");
            updateEstimatedServerTime();
        }

        // If the blocking refresh failed or the user was not signed in, nothing was stored and the
        // default 0 leaves plain device time. Example: an offset of +500 turns a local
        // 12:00:00.000 into 12:00:00.500.
        offsetInMs = sharedPreferences.getLong(ESTIMATED_SERVER_TIME_CLOCK_OFFSET_KEY, 0);
        return DateTime.now().plus(offsetInMs);
    }

    @Subscribe
    public void onSignIn(Events.SignInEvent event) {
        updateEstimatedServerTimeAsync();
    }

    @Subscribe
    public void onAuthenticatedForeground(Events.AuthenticatedForegroundEvent event) {
        updateEstimatedServerTimeAsync();
    }

    public void updateEstimatedServerTime() {
        // Flags the call to StrictMode as slow, because it makes a synchronous network call.
        StrictMode.noteSlowCall("UpdateEstimatedServerTime should not be called on the main thread.");

        final MetricEvent metricEvent = metricsFactory.createMetricEvent(IHM_METRICS_DOMAIN, CLASS_NAME);
        final boolean isAuthenticated = authenticationManager.isAuthenticated();

        metricEvent.addCounter("Authenticated", isAuthenticated ? 1 : 0);

        // Unauthenticated callers return here, so no server call is made and the metric event is
        // not recorded.
        if (!isAuthenticated) {
            LOGGER.debug("User is not authenticated, do not update offset");
            return;
        }

        Long offsetInMs = null;
        try {
            final GetServerTimestampV2Output result = fenceClient
                    .newGetServerTimestampV2Call()
                    .call(new GetServerTimestampV2Input());
            final DateTime now = DateTime.now();

            // Positive when the server is ahead of the device, e.g. server 1,000,500 minus local
            // 1,000,000 gives +500.
            offsetInMs = result.getTimestamp() - now.getMillis();
        } catch (final RuntimeException e) {
            // Only RuntimeException is caught; the old offset stays in place and offsetInMs stays
            // null.
            LOGGER.error("Unable to get an updated device clock offsetInMs value", e);
        }

        if (offsetInMs != null) {
            // Read before the write below so that the old and new offsets can be compared.
            final long previousOffsetInMs = sharedPreferences.getLong(ESTIMATED_SERVER_TIME_CLOCK_OFFSET_KEY, 0);

            // apply() writes asynchronously, but the in-memory preferences already hold the new
            // value for the next read.
            sharedPreferences.edit().putLong(ESTIMATED_SERVER_TIME_CLOCK_OFFSET_KEY, offsetInMs).apply();

            LOGGER.debug("Updated device clock offset to {}ms.", offsetInMs);
            metricEvent.addString("DEVICE_CLOCK_OFFSET", String.valueOf(offsetInMs));

            final boolean offsetChangedDramatically =
                    publishForceKeyRefreshEventIfOffsetChanged(previousOffsetInMs, offsetInMs);
            metricEvent.addCounter("DeviceClockOffsetChangedDramatically", offsetChangedDramatically ? 1 : 0);
        }

        metricsFactory.record(metricEvent);
    }

    private boolean publishForceKeyRefreshEventIfOffsetChanged(long previousOffsetInMs, long offsetInMs) {
        // A previous value of 0 counts as "no earlier offset", which includes a stored offset that
        // really was 0.
        if (previousOffsetInMs == 0) {
            // Didn't have anything to begin with, no need to trigger reload.
            return false;
        }

        // Example: previous +5,000 and new +40,000 give a diff of 35,000 ms, above the 30,000
        // threshold, so the event is posted.
        final long diff = Math.abs(previousOffsetInMs - offsetInMs);

        final boolean shouldRefreshKey = diff > SERVER_TIME_OFFSET_KEY_REGENERATION_THRESHOLD_MS;

        if (shouldRefreshKey) {
            LOGGER.warn("Stored time offset changed by {}ms. Force refreshing key.", diff);
            eventBus.post(new Events.ForceKeyRefreshEvent());
        }

        return shouldRefreshKey;
    }

    /**
     * Non-static inner task, so it calls the enclosing manager's refresh on the executor thread
     * and returns no result.
     */
    private class GetDeviceClockOffsetTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            updateEstimatedServerTime();
            return null;
        }
    }
}
