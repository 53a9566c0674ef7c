package com.amazon.ihm.richard.versionmanager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.CheckAppVersionOutput;
import com.amazon.ihm.richard.AppConstants;
import com.amazon.ihm.richard.BackgroundRefreshService;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.notification.NotificationIds;
import com.amazon.ihm.richard.notification.NotificationUtils;
import com.amazon.ihm.richard.splash.AppVersionCheckTask;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background service which handles the periodic background version check.
 * The actual version check is handled by:
 * {@link com.amazon.ihm.richard.splash.AppVersionCheckTask}
 */
public class VersionCheckService extends JobIntentService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VersionCheckService.class);
    /**
     * Used as the repeat interval of the inexact alarm, so after the first delivery checks recur
     * about once a day.
     */
    private static final long VERSION_CHECK_INTERVAL_MS =
            TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
    private static final long VERSION_CHECK_SHORT_DELAY_MS =
            TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);
    /**
     * Shared, unseeded generator; it only supplies scheduling jitter.
     */
    private static final Random RANDOM = new Random();

    public static void enqueueWork(Context context, Intent intent) {
        LOGGER.debug("enqueueWork");
        // The job id must stay the same for every enqueue of this service, because
        // JobIntentService groups work for one service under one id.
        JobIntentService.enqueueWork(context, VersionCheckService.class, AppConstants.JobIds.VERSION_CHECK_SERVICE, intent);
    }

    @Override
    protected void onHandleWork(@Nullable final Intent intent) {
        LOGGER.debug("onHandleWork");
        if (intent == null) {
            LOGGER.debug("Received null intent.  Ignoring");
            return;
        }

        final RichardApplication app = RichardApplication.fromContext(this);
        final AuthenticationManager authenticationManager = app.getAuthenticationManager();
        final MetricsFactory metricsFactory = app.getMetricsFactory();
        final boolean isSignedIn = authenticationManager.isAuthenticated();
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod",
                "VersionCheckService");

        try {
            if (!isSignedIn) {
                LOGGER.debug("Not signed in. Canceling VersionCheckService schedule.");
                cancelScheduledCheck(this, metricEvent);
                return;
            }

            // Null means the fetch threw; getAppVersionStatus swallows the exception.
            final String status = getAppVersionStatus();
            if (status == null) {
                LOGGER.debug("Failed to fetch status - rescheduling check.");
                rescheduleCheck(true, metricEvent);
                return;
            }

            if ("UP_TO_DATE".equals(status)) {
                LOGGER.debug("Up to date - rescheduling check.");
                rescheduleCheck(false, metricEvent);
                return;
            }

            if ("UPDATE_AVAILABLE".equals(status)) {
                LOGGER.debug("Update available - not doing anything.");
                metricEvent.addCounter("NotificationSuppressedForAvailable", 1);
                rescheduleCheck(false, metricEvent);
                return;
            }

            // Initialize metrics.
            metricEvent.addCounter("NotificaionAlreadyShown", 0);
            // Counters are zeroed first so that every event reaching this point reports them, even
            // when the branch taken never sets them to 1.
            metricEvent.addCounter("NotificaionRescheduled", 0);
            metricEvent.addCounter("NotificationSuppressedForAvailable", 0);

            // Show the appropriate notification (if applicable).
            final int currentVersion = AndroidUtils.getAppVersion(this);
            // For example, status "UPDATE_REQUIRED" at version 57 gives "UPDATE_REQUIRED_57", so a
            // new version or a new status can notify again.
            final String notificationKey = getNotificationUniquenessKey(status, currentVersion);

            if (hasUpgradeNotificationBeenShown(notificationKey)) {
                LOGGER.debug("Already notified of {} on version {} - rescheduling check.", status, currentVersion);
                metricEvent.addCounter("NotificaionAlreadyShown", 1);
                rescheduleCheck(false, metricEvent);
                return;
            }

            // Don't show notifications at inappropriate times.  Reschedule as after an error so
            // that we check again and try to show the notification sooner than the regular
            // cadence would.
            if (!isTimeAppropriateForNotification()) {
                LOGGER.debug("Not a good time for the notification. Rescheduling.");
                metricEvent.addCounter("NotificaionRescheduled", 1);
                rescheduleCheck(true, metricEvent);
                return;
            }


            // We need to show the notification and record that we've done so.
            final int upgradeBodyTextResourceId;
            // Unknown statuses are counted and rescheduled as errors, so they are retried sooner.
            switch (status) {
                case "UPDATE_REQUIRED":
                    upgradeBodyTextResourceId = R.string.update_required_body;
                    break;
                case "UPDATE_RECOMMENDED":
                    upgradeBodyTextResourceId = R.string.update_recommended_body;
                    break;
                case "UPDATE_AVAILABLE":
                    // Available updates never get a notification; this was handled above.
                    AndroidUtils.dCheck(LOGGER, "Tried to show update available notification.");
                    return;
                default:
                    LOGGER.debug("Unexpected version check result: {}", status);
                    metricEvent.addCounter("InvalidVersionStatus", 1);
                    rescheduleCheck(true, metricEvent);
                    return;
            }



            // Zeroed only here, once the status is known to be one that notifies.
            metricEvent.addCounter("InvalidVersionStatus", 0);
            LOGGER.info("Showing notification for {} at version {}", status, currentVersion);
            // This also marks the key as shown, so later runs on the same version and status take
            // the "already shown" branch.
            showUpdateNotification(notificationKey, R.string.upgrade_notification_title, upgradeBodyTextResourceId);
            rescheduleCheck(false, metricEvent);
        } catch (Exception ex) {
            MetricsHelper.annotate(metricEvent, ex);
            // Annotated and rethrown; the finally block still records the event.
            throw ex;
        } finally {
            metricsFactory.record(metricEvent);
        }
    }

    String getNotificationUniquenessKey(final String versionCheckStatus, final int currentVersion) {
        // Locale.ENGLISH keeps the number in ASCII digits whatever the device locale, so the
        // stored preference key stays stable.
        return String.format(Locale.ENGLISH, "%s_%d", versionCheckStatus, currentVersion);
    }

    @VisibleForTesting
    void showUpdateNotification(final String notificationUniqueIdentifier, @StringRes final int titleResourceId, @StringRes final int bodyTextResourceId) {
        final Context applicationContext = this;
        // Set up the component which should be launched when the notification is clicked.
        final Intent updateTappedIntent = getUpdateTappedIntent();
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this
        // activity and updates it instead of creating another.
        final PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, updateTappedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the notification and notify the user.
        final Notification notification = NotificationUtils
                .createNotificationCompatBuilder(applicationContext, "com.amazon.ihm.richard.notification.channel.notifications")
                .setContentIntent(pendingIntent)
                .setContentTitle(this.getString(titleResourceId))
                .setContentText(this.getString(bodyTextResourceId))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id means a newer update notification replaces the previous one rather than
        // stacking.
        final int notificationId = NotificationIds.UPGRADE_AVAILABLE;
        notifyManager.notify(notificationId, notification);

        // Let the system know that we've notified the user regarding the current upgrade status+version pair.
        markUpgradeNotificationShown(notificationUniqueIdentifier);
    }

    /**
     * Returns null on any exception, and callers treat null as a fetch failure.
     */
    private String getAppVersionStatus() {
        try {
            final CheckAppVersionOutput task = AppVersionCheckTask.checkAppVersionSync(this);
            return task.getAppVersionCheckResult();
        } catch (Exception ex) {
            LOGGER.error("Failed to get version status", ex);
            return null;
        }
    }

    @VisibleForTesting
    boolean hasUpgradeNotificationBeenShown(final String notificationUniqueIdentifier) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(String.format("pref_upgrade_notification_shown_%s", notificationUniqueIdentifier), false);
    }

    @VisibleForTesting
    void markUpgradeNotificationShown(final String notificationUniqueIdentifier) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes asynchronously, so a read right after this may still see the old value
        // only in another process.
        prefs.edit().putBoolean(String.format("pref_upgrade_notification_shown_%s", notificationUniqueIdentifier), true).apply();
    }

    /**
     * @return An intent that points to the {@link SplashActivity} with an
     * 'richard://settings' deep link.
     */
    private Intent getUpdateTappedIntent() {
        final Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.setData(Uri.parse("richard://settings"));
        AndroidUtils.markIntentForNewTask(intent);
        return intent;
    }

    /**
     * Replaces any existing alarm, including the daily repeating one, with a one-shot alarm 5
     * seconds from now.
     */
    void checkForUpdate() {
        LOGGER.debug("Scheduling version check in " + VERSION_CHECK_SHORT_DELAY_MS + "ms");

        // A null metric event is accepted; the cancel only counts when an event is given.
        cancelScheduledCheck(this, null);
        PendingIntent versionCheckPendingIntent = getVersionCheckPendingIntent(this, /* flags */ 0);
        if (versionCheckPendingIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + VERSION_CHECK_SHORT_DELAY_MS,
                    versionCheckPendingIntent);
        }
    }

    // Returns true if a notification can be shown now (between 9:00 and 20:59).
    private boolean isTimeAppropriateForNotification() {
        final DateTime now = now();
        // Accepts hours 9 through 20 inclusive, so 20:59 passes and 21:00 fails.
        return now.getHourOfDay() > 8 && now.getHourOfDay() < 21;
    }

    /**
     * Gets a time delay in the future such that the check lands at 4:00pm, 5:00pm or 6:00pm,
     * optionally with a random offset of up to 30 minutes either way.
     *
     * @return The time offset (in milliseconds) for our notification.
     */
    static int getNotificationSchedulingDelayMs(@NonNull final Context context,
                                                @NonNull final DateTime start,
                                                final boolean useStartTime,
                                                final boolean addJitter) {

        // A cached status counts only for the current app version, because the key includes the
        // version code.
        final boolean hasStatus = !Strings.isNullOrEmpty(getCachedUpgradeStatus(context));

        int minutesFromStart;
        // Without a cached status, or when asked to use the start time, try the 4pm-6pm slots
        // of the start day first.  Otherwise, aim for 4pm.
        if (useStartTime || !hasStatus) {
            // Takes the first of 16:00, 17:00 or 18:00 that is more than 30 minutes after start.
            // For example, a start of 16:45 with no jitter gives -45, then 15, then 75 minutes, so
            // the result is 75 minutes.
            for (int hour = 16; hour <= 18; hour++) {
                minutesFromStart = getDeliveryMinuteOffset(hour, start, addJitter);
                if (minutesFromStart > 30) {
                    return minutesFromStart * 60 * 1000;
                }
            }
        }

        // Falls back to 16:00. If that is past or within 30 minutes, a day is added: a start of
        // 19:10 with no jitter gives -190 + 1440 = 1250 minutes, which is 16:00 the next day.
        minutesFromStart = getDeliveryMinuteOffset(16, start, addJitter);
        if (minutesFromStart > 30) {
            return minutesFromStart * 60 * 1000;
        }

        // Otherwise - increment the start time by 24 hours.
        minutesFromStart += (24 * 60);
        return minutesFromStart * 60 * 1000;
    }

    private static int getDeliveryMinuteOffset(final int targetHour, @NonNull final DateTime start, final boolean addJitter) {
        // Measured from start, ignoring its seconds; the result is negative once the target hour
        // has passed.
        int minuteOffset = (targetHour - start.getHourOfDay()) *
                60 - start.getMinuteOfHour();
        if (addJitter) {
            // Jitter +/- 30 minutes.
            minuteOffset += RANDOM.nextInt(60) - 30;
        }
        return minuteOffset;
    }

    @Nullable
    public static String getCachedUpgradeStatus(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final int currentVersion = AndroidUtils.getAppVersion(context);
        // Null when no status has been cached for this version.
        return prefs.getString(
                String.format(Locale.ENGLISH, "pref_last_version_status_for_%d", currentVersion),
                null);
    }

    void rescheduleCheck(final boolean isError, MetricEvent metricEvent) {
        // Goes through now() so tests can fix the reference time.
        rescheduleCheck(this, metricEvent, isError, now());
    }

    /**
     * On error, the search starts at referenceTime and tries the 16:00–18:00 slots of that day.
     * Otherwise it starts one background cadence later and aims for 16:00, and that cadence is
     * added to the offset. Either way, the resulting delay is added to the current elapsed realtime.
     */
    public static void rescheduleCheck(@NonNull final Context context, final MetricEvent metricEvent,
                                       final boolean isError, final DateTime referenceTime) {
        LOGGER.debug("rescheduleCheck");

        // A null cadence means background work is off, so version checks stop as well.
        Long backgroundTaskCadenceMs = BackgroundRefreshService.getBackgroundTaskCadenceMs(context, metricEvent);

        if (backgroundTaskCadenceMs == null) {
            // No background cadence, so stop checking altogether.
            metricEvent.addCounter("Scheduled", 0);
            cancelScheduledCheck(context, metricEvent);
            return;
        }
        metricEvent.addCounter("Scheduled", 1);
        metricEvent.addCounter("RescheduleOnError", isError ? 1 : 0);
        int rescheduleOffset = getNotificationSchedulingDelayMs(context,
                isError ? referenceTime : referenceTime.plusMillis(backgroundTaskCadenceMs.intValue()), isError, true);
        metricEvent.addTimer("RescheduleOffset", rescheduleOffset);
        final long triggerDelayMs = isError ? rescheduleOffset : rescheduleOffset + backgroundTaskCadenceMs;
        LOGGER.debug("Rescheduling version check in " + triggerDelayMs + "ms");

        // Cancel the previous alarm so that new settings take effect
        cancelScheduledCheck(context, metricEvent);

        PendingIntent versionCheckPendingIntent = getVersionCheckPendingIntent(context, /* flags */ 0);
        if (versionCheckPendingIntent != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device, and inexact repeating lets the system
            // batch deliveries. The first check fires after the offset, then roughly every 24
            // hours.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + triggerDelayMs,
                    VERSION_CHECK_INTERVAL_MS,
                    versionCheckPendingIntent);
        }
    }

    /**
     * Cancel any previously scheduled checks.
     */
    private static void cancelScheduledCheck(@NonNull Context context, MetricEvent metricEvent) {
        LOGGER.debug("cancelScheduledCheck");
        if (metricEvent != null) {
            metricEvent.addCounter("CancelSchedule", 1);
        }
        // FLAG_NO_CREATE returns null when no matching alarm exists, so nothing is cancelled and
        // no PendingIntent is created just to be cancelled.
        PendingIntent oldPendingIntent = getVersionCheckPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (oldPendingIntent != null) {
            ((AlarmManager) context.getSystemService(ALARM_SERVICE)).cancel(oldPendingIntent);
        }
    }

    private static PendingIntent getVersionCheckPendingIntent(@NonNull Context context, int flags) {
        // The same request code and receiver intent are used for setting and cancelling, so both
        // refer to the same alarm.
        return PendingIntent.getBroadcast(context, 1, new Intent(context, VersionCheckReceiver.class), flags);
    }

    DateTime now() {
        // Kept overridable so tests can control the time of day.
        return DateTime.now();
    }
}
