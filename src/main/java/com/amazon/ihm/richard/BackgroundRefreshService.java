/*
 * Handles each background refresh when its alarm fires, then re-arms or cancels that alarm. The
 * receiver hands the alarm's broadcast Intent to enqueueWork, which queues it under a fixed job
 * id. onHandleWork then saves the time of this run in shared preferences. For a signed-in account
 * it also computes a cadence, reschedules the alarm and refreshes the key through the
 * application's key manager; for a signed-out account it cancels the alarm. Every outcome goes
 * into one metric event that is recorded at the end. Scheduling and cancelling find the same alarm
 * because both build the same receiver Intent with the same request code.
 */
package com.amazon.ihm.richard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.TaskCadence;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task triggered by {@link BackgroundRefreshReceiver}. Records refresh metrics and
 * manages the alarm that schedules the next refresh.
 */
public class BackgroundRefreshService extends JobIntentService {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(BackgroundRefreshService.class);

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        LOGGER.debug("enqueueWork");
        // Every call uses the same job id, so all refresh work for this service class is queued
        // under one job.
        enqueueWork(context, BackgroundRefreshService.class,
                AppConstants.JobIds.BACKGROUND_REFRESH_SERVICE, work);
    }

    @Override
    protected void onHandleWork(@Nullable Intent intent) {
        LOGGER.debug("onHandleWork");
        // A null intent is dropped before any preference or metric is touched, so that run records
        // nothing at all.
        if (intent == null) {
            LOGGER.debug("BackgroundRefreshService received null intent. Ignoring.");
            return;
        }
        RichardApplication application = RichardApplication.fromContext(getApplicationContext());
        AuthenticationManager authenticationManager = application.getAuthenticationManager();

        MetricsFactory metricsFactory = application.getMetricsFactory();
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod",
                "BackgroundRefreshService");

        SharedPreferences prefs
                = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long now = DateTime.now().getMillis();
        // With no stored value the default is now, so the first run measures 0; for example, a
        // previous run at 1,000 ms and now at 4,600 ms gives 3,600 ms.
        long msSinceLastRefresh = now
                - prefs.getLong("lastRefreshTime", now);

        // The new time is saved before the refresh is tried, so the next interval is measured from
        // this attempt whether or not the refresh succeeds.
        prefs.edit().putLong("lastRefreshTime", now).apply();

        metricEvent.addTimer("RefreshInterval",
                msSinceLastRefresh);

        boolean success = false;
        if (authenticationManager.isAuthenticated()) {
            metricEvent.addCounter("Authenticated", 1);
            // Re-armed before the refresh, so a failed refresh still leaves the next one scheduled.
            scheduleRefresh(getBackgroundTaskCadenceMs(this, metricEvent));
            try {
                // refresh the key and the (shared) cache (for example evaluate customer)
                application.getKeyManager().getKeyManagerOutput(metricEvent, true);
                success = true;
            } catch (final Exception e) {
                // Any exception is logged and swallowed: success stays false, and the metric event
                // below is still recorded.
                LOGGER.error("Encountered exception refreshing the key in the background", e);
            }
        } else {
            metricEvent.addCounter("Authenticated", 0);
            LOGGER.debug("Account not signed in. Canceling BackgroundRefreshService refresh.");
            // A signed-out run leaves no alarm armed, so no further refresh comes from this
            // service until something schedules one again.
            cancelScheduledRefresh();
        }

        // This is 1 only when the key refresh returned without throwing; signed-out runs always
        // record 0.
        metricEvent.addCounter("Success", success ? 1 : 0);
        metricsFactory.record(metricEvent);
    }

    /**
     * Turns the key manager's cadence into milliseconds. DISABLED gives null. RELAXED uses the
     * relaxed feature setting, and any other value, null included, uses the aggressive one.
     * Seconds become milliseconds, so 3,600 s gives 3,600,000 ms.
     */
    public static @Nullable
    Long getBackgroundTaskCadenceMs(Context context, MetricEvent metricEvent) {
        TaskCadence taskCadence =
                RichardApplication.fromContext(context).getKeyManager().getBackgroundTaskCadence();

        // Each counter is first added with 0 so that every event carries all three cadence names;
        // the matching branch then adds 1 under its own name.
        metricEvent.addCounter("TaskCadence_Disabled", 0);
        metricEvent.addCounter("TaskCadence_Relaxed", 0);
        metricEvent.addCounter("TaskCadence_Aggressive", 0);
        if (taskCadence == TaskCadence.DISABLED) {
            LOGGER.debug("Not scheduling background task for lapsed customer.");
            metricEvent.addCounter("TaskCadence_Disabled", 1);
            return null;
        } else {
            FeatureManager featureManager
                    = RichardApplication.fromContext(context).getFeatureManager();
            if (taskCadence == TaskCadence.RELAXED) {
                LOGGER.debug("Relaxed cadence.");
                metricEvent.addCounter("TaskCadence_Relaxed", 1);
                return TimeUnit.SECONDS.toMillis(
                        FeatureHelper.getBackgroundTaskRelaxedCadenceSec(featureManager));
            } else {
                LOGGER.debug("Aggressive cadence.");
                metricEvent.addCounter("TaskCadence_Aggressive", 1);
                return TimeUnit.SECONDS.toMillis(
                        FeatureHelper.getBackgroundTaskAggressiveCadenceSec(featureManager));
            }
        }
    }

    void scheduleRefresh(@Nullable final Long cadenceMillis) {
        // Cancelling first means a null cadence leaves no alarm at all, and a new cadence replaces
        // the earlier alarm instead of arming a second one.
        cancelScheduledRefresh();
        if (cadenceMillis == null) {
            LOGGER.debug("Cancelling scheduled BackgroundRefreshService intent as cadence is disabled.");
            return;
        }
        PendingIntent pendingIntent = getRefreshPendingIntent(this, 0);
        if (pendingIntent != null) {
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The cadence only sets the delay before the first firing, counted on elapsed time
            // since boot; later firings repeat roughly every 12 hours, and the wakeup type can
            // wake the device.
            alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + cadenceMillis,
                    AlarmManager.INTERVAL_HOUR * 12, pendingIntent);
        }
    }

    void cancelScheduledRefresh() {
        LOGGER.debug("cancelScheduledRefresh");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so in that case
        // nothing is cancelled and no new PendingIntent is made.
        PendingIntent pendingIntent =
                getRefreshPendingIntent(this, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pendingIntent);
        }
    }

    private
    @Nullable
    PendingIntent getRefreshPendingIntent(Context context, int flags) {
        Intent intent = new Intent(context, BackgroundRefreshReceiver.class);
        // The scheduling and cancelling paths must use the same request code and the same receiver
        // Intent, or cancel would not match the armed alarm.
        return PendingIntent.getBroadcast(context, 1, intent, flags);
    }
}
