/*
 * Exercises the background refresh path under Robolectric. Service instances are built directly
 * and handed intents. The alarm manager and job scheduler are then read to see what was armed,
 * cancelled or queued. Each test seeds the server with server.set before it acts. AppWalk.settle
 * runs queued work before any job is checked. The three fields all come from the one application
 * instance, so every test reads the same system services.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.amazon.ihm.richard.versionmanager.VersionCheckService;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Background refresh: the refresh alarm goes to BackgroundRefreshReceiver, which hands it to
 * BackgroundRefreshService's job, which records the time since the last refresh; signed in, it refreshes
 * the key and arms the alarm again, signed out it cancels it. On boot, DeviceBootedReceiver starts the refresh and the version check unless the
 * customer has been away so long that background work is off.
 */
public class BackgroundRefreshJobTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    /**
     * Wrapping the real AlarmManager lets a test peek at the next scheduled alarm, with its type
     * and trigger time, without waiting for it to fire.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void signedInTheRefreshFetchesTheKeyAndArmsTheAlarmAtTheFlagsCadence() throws Exception {
        // The flag value is a JSON string in seconds: 7200 s is two hours, so the alarm below is
        // expected at now + TimeUnit.HOURS.toMillis(2), that is now + 7,200,000 ms.
        server.set("/featureFlags/KEY_CACHE/backgroundTaskAggressiveCadenceSec", "\"7200\"");
        AppWalk.signIn();
        // The customer gets an empty recognition record before the service runs; the test later
        // reads the token the refresh stored there.
        server.set("/customers/local-customer-1/recognition", "{}");
        BackgroundRefreshService service = Robolectric.buildService(BackgroundRefreshService.class).create().get();

        // now is read just before onHandleWork, and the trigger time is compared for exact
        // equality, so nothing in between may advance the elapsed-realtime clock.
        long now = SystemClock.elapsedRealtime();
        service.onHandleWork(new Intent(app, BackgroundRefreshReceiver.class));

        // The server stores the token as JSON, which is why the key manager's cached token is
        // wrapped in quotes for the comparison.
        String token = server.get("/customers/local-customer-1/recognition/token");
        assertEquals(token, "\"" + RichardApplication.fromContext(app).getKeyManager()
                .getCachedFreshKeyOutput().getRecognitionToken() + "\"");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // ELAPSED_REALTIME_WAKEUP counts from boot time and wakes the device, so the trigger is
        // compared with SystemClock.elapsedRealtime() and not with wall-clock time.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + TimeUnit.HOURS.toMillis(2), alarm.getTriggerAtMs());
        assertTrue(AppWalk.metricLogged("BackgroundRefreshService", "Success=1.0"));
    }

    @Test
    public void signedOutTheRefreshRecordsTheIntervalAndCancelsTheAlarm() {
        // Joda's clock is fixed at start, so the refresh must record exactly this value as
        // lastRefreshTime.
        long start = DateTime.now().getMillis();
        DateTimeUtils.setCurrentMillisFixed(start);
        BackgroundRefreshService service = Robolectric.buildService(BackgroundRefreshService.class).create().get();
        // A 12-hour alarm is armed first, so the signed-out run has an alarm to cancel. That same
        // alarm is then fired through AppWalk.fireAlarm under the refresh job's id.
        service.scheduleRefresh(TimeUnit.HOURS.toMillis(12));

        service.onHandleWork(AppWalk.fireAlarm(alarms.peekNextScheduledAlarm(),
                AppConstants.JobIds.BACKGROUND_REFRESH_SERVICE, BackgroundRefreshService.class));

        // getLong falls back to 0 when nothing is stored, so equality with start shows that the
        // run wrote the fixed time.
        assertEquals(start, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastRefreshTime", 0));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void onBootTheRefreshAndTheVersionCheckStartUnlessBackgroundWorkIsOff() {
        // The boot broadcast reaches DeviceBootedReceiver. settle lets its work finish before the
        // two pending jobs are looked up by their ids.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppWalk.settle();
        assertEquals(BackgroundRefreshService.class.getName(),
                jobs.getPendingJob(AppConstants.JobIds.BACKGROUND_REFRESH_SERVICE).getService().getClassName());
        assertEquals(VersionCheckService.class.getName(),
                jobs.getPendingJob(AppConstants.JobIds.VERSION_CHECK_SERVICE).getService().getClassName());

        // Another action is ignored.
        jobs.cancelAll();
        // The receiver is called directly rather than by broadcast. cancelAll ran just before, so
        // any pending job now could only come from MY_PACKAGE_REPLACED.
        new com.amazon.ihm.richard.util.DeviceBootedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // Last opened more than 90 days ago: nothing starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("pref_last_app_auth_fg", DateTime.now().minusDays(91).getMillis()).commit();
        // 91 days is one day past the cutoff. The same broadcast that queued both jobs above must
        // now queue none.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppWalk.settle();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
