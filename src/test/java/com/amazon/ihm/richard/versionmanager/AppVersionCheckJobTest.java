package com.amazon.ihm.richard.versionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.splash.CheckAppVersionInitializer;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.views.DeprecationModalFragment;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * App version check: checkAppVersionV2's result, as the stand-in computes it from the app's
 * version and the update channel's versions, acted on by the main activity (KillSwitchUtil), the
 * splash screen (CheckAppVersionInitializer) and the daily check (VersionCheckReceiver and
 * VersionCheckService); the deprecation and update screens' buttons.
 */
public class AppVersionCheckJobTest extends StandInTestBase {
    /**
     * The Robolectric application, shared by the helpers for preferences, system services and
     * started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theMainActivityActsOnEachResultOfTheCheck() throws Exception {
        AppWalk.signIn();
        // setup runs create, start and resume, which triggers the first check.
        ActivityController<RichardActivity> main = Robolectric.buildActivity(RichardActivity.class).setup(new Bundle());
        // With the server's default versions, the check caches UP_TO_DATE and starts no update.
        awaitCached("UP_TO_DATE");
        assertNull(startedUpdate());

        // A newer latest version alone gives UPDATE_AVAILABLE; the pause and resume run the check
        // again, and no in-app message is shown.
        server.set("/appVersions/stable/latest", "\"1.34.0\"");
        main.pause().resume();
        awaitCached("UPDATE_AVAILABLE");
        assertNull(startedUpdate());
        assertFalse(AppWalk.showsText(main.get().getWindow().getDecorView(), app.getString(R.string.update_in_app_message)));

        // A recommended version gives UPDATE_RECOMMENDED, which shows the in-app message; its
        // action starts a non-blocking update that starts itself.
        server.set("/appVersions/stable/recommended", "\"1.34.0\"");
        main.pause().resume();
        awaitCached("UPDATE_RECOMMENDED");
        assertNull(startedUpdate());
        assertTrue(AppWalk.showsText(main.get().getWindow().getDecorView(), app.getString(R.string.update_in_app_message)));
        AppWalk.click(AppWalk.withText(main.get().getWindow().getDecorView(), app.getString(R.string.update_in_app_action)));
        Intent update = startedUpdate();
        assertTrue(update.getBooleanExtra(CheckAppVersionInitializer.AUTO_START_UPDATE, false));
        assertFalse(update.getBooleanExtra(CheckAppVersionInitializer.BLOCKING, false));

        // A minimum version gives UPDATE_REQUIRED, which starts a blocking update with no tap.
        server.set("/appVersions/stable/minimum", "\"1.34.0\"");
        main.pause().resume();
        awaitCached("UPDATE_REQUIRED");
        assertTrue(startedUpdate().getBooleanExtra(CheckAppVersionInitializer.BLOCKING, false));
    }

    @Test
    public void atStartARequiredUpdateBlocksAndAFailedCheckOffersRetryUnlessAStatusIsCached() throws Exception {
        AppWalk.signIn();
        skipTutorial();
        server.set("/appVersions/stable/minimum", "\"1.34.0\"");
        // A required update at start opens the blocking UpdateActivity.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent blocking = awaitStarted(UpdateActivity.class);
        assertTrue(blocking.getBooleanExtra(CheckAppVersionInitializer.BLOCKING, false));
        // The splash screen scheduled the daily check.
        assertNotNull(versionCheckAlarm());

        // Nothing cached and the check fails: the user may retry, and the retry carries on.
        server.set("/appVersions/stable/minimum", "\"1.30.0\"");
        // The cached status is stored per app version under this key; removing it leaves nothing
        // cached for the failure that follows.
        preferences().edit().remove("pref_last_version_status_for_" + AndroidUtils.getAppVersion(app)).commit();
        server.set("/faults/checkAppVersionV2", "{\"type\": \"com.amazon.ihmfence.coral#RetryableException\", \"remaining\": 3}");
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The retry dialog appears only after the failed check, so the test waits for it before
        // also checking for a cancel button.
        AppWalk.settleUntil(() -> dialogShowing(R.string.error_dialog_retry) != null, 40);
        Dialog dialog = dialogShowing(R.string.error_dialog_retry);
        assertTrue(AppWalk.showsText(dialog.getWindow().getDecorView(), app.getString(R.string.error_dialog_cancel)));
        AppWalk.click(AppWalk.withText(dialog.getWindow().getDecorView(), app.getString(R.string.error_dialog_retry)));
        awaitStarted(RichardActivity.class);
        // The retried check succeeds and caches UP_TO_DATE, and the start continues to the main
        // activity.
        assertEquals("UP_TO_DATE", VersionCheckService.getCachedUpgradeStatus(app));

        // A non-blocking status is cached: the failure is only reported and the start goes on.
        server.set("/faults/checkAppVersionV2", "{\"type\": \"com.amazon.ihmfence.coral#RetryableException\", \"remaining\": 3}");
        // With UP_TO_DATE cached from the retry above, the same fault shows no retry dialog.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        awaitStarted(RichardActivity.class);
        assertNull(dialogShowing(R.string.error_dialog_retry));
    }

    @Test
    public void theDailyCheckNotifiesInTheDayOncePerStatusAndVersion() throws Exception {
        AppWalk.signIn();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server.set("/appVersions/stable/minimum", "\"1.34.0\"");
        // The clock is pinned at 22:00 local time.
        at(22);
        // Scheduled as the splash screen schedules it.
        VersionCheckService.rescheduleCheck(app, RichardApplication.fromContext(app).getMetricsFactory()
                .createMetricEvent("IhmRichard-prod", "Splash"), false, DateTime.now());

        // At night the notice waits: the check is set again as after an error, for 16:00 (+-30 min) the next day.
        runDailyCheck();
        // From 22:00 to 16:00 the next day is 18 h, so the retry must fall between 17.5 h and 18.5
        // h from now, repeating daily.
        assertEquals(0, notifications.getActiveNotifications().length);
        ShadowAlarmManager.ScheduledAlarm retry = versionCheckAlarm();
        long delay = retry.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(delay + " ms", delay >= TimeUnit.MINUTES.toMillis(17 * 60 + 30) && delay <= TimeUnit.MINUTES.toMillis(18 * 60 + 30));
        assertEquals(TimeUnit.DAYS.toMillis(1), retry.getIntervalMs());

        // In the day it notifies; a tap opens the settings.
        at(10);
        runDailyCheck();
        StatusBarNotification required = notifications.getActiveNotifications()[0];
        // The required-update notification has id 2; its text, title and tap intent are checked
        // below.
        assertEquals(2, required.getId());
        assertEquals(app.getString(R.string.update_required_body),
                shadowOf(required.getNotification()).getContentText().toString());
        assertEquals(app.getString(R.string.upgrade_notification_title),
                shadowOf(required.getNotification()).getContentTitle().toString());
        Intent tap = shadowOf(required.getNotification().contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("richard://settings", tap.getDataString());
        // The next check is one cadence (12 h) on, aimed at 16:00 (+-30 min): 16:00 the next day.
        long next = versionCheckAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
        // From 10:00, 16:00 the next day is 30 h away, giving a window of 29.5 h to 30.5 h.
        assertTrue(next + " ms", next >= TimeUnit.MINUTES.toMillis(29 * 60 + 30) && next <= TimeUnit.MINUTES.toMillis(30 * 60 + 30));

        // Once per status and version; a new status notifies again; an available update never does.
        notifications.cancelAll();
        // The same status for the same version does not notify a second time.
        runDailyCheck();
        assertEquals(0, notifications.getActiveNotifications().length);
        server.set("/appVersions/stable/minimum", "\"1.30.0\"");
        server.set("/appVersions/stable/recommended", "\"1.34.0\"");
        // A recommended update is a new status, so it notifies with the recommended text.
        runDailyCheck();
        assertEquals(app.getString(R.string.update_recommended_body),
                shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText().toString());
        notifications.cancelAll();
        server.set("/appVersions/stable/recommended", "\"1.30.0\"");
        server.set("/appVersions/stable/latest", "\"1.34.0\"");
        // An available update never notifies, but the alarm stays scheduled.
        runDailyCheck();
        assertEquals(0, notifications.getActiveNotifications().length);
        assertNotNull(versionCheckAlarm());

        // Signed out, the checks stop.
        RichardApplication.fromContext(app).getAuthenticationManager().logoutFromSSOToIsolated(null);
        AppWalk.settle();
        // After sign-out, the check that runs cancels its alarm.
        runDailyCheck();
        assertNull(versionCheckAlarm());
    }

    @Test
    public void theUpdateScreenOpensTheRedirectLinkOrTheStoreAndBlocksBack() {
        installBrowser();
        // Robolectric now fails startActivity for intents nothing resolves, so the missing store
        // app forces the web page fallback.
        shadowOf(app).checkActivities(true);
        Activity update = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(app, UpdateActivity.class).putExtra(CheckAppVersionInitializer.BLOCKING, true)).setup().get();
        // The blocking screen shows the deprecation title and records that the persistent modal
        // was seen.
        assertTrue(AppWalk.showsText(update.getWindow().getDecorView(), FeatureHelper.getDeprecationModalTitle(
                RichardApplication.fromContext(app).getFeatureManager(), app)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("has_seen_persistent_deprecation_modal", false));

        AppWalk.click(update.findViewById(R.id.deprecation_button));
        Intent redirect = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, redirect.getAction());
        assertEquals("https", redirect.getData().getScheme());
        // Back on the blocking screen finishes the activity.
        update.onBackPressed();
        assertTrue(update.isFinishing());

        // Asked to update: the store app, and with none on the device, the store's web page.
        Activity autoStart = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(app, UpdateActivity.class).putExtra(CheckAppVersionInitializer.AUTO_START_UPDATE, true)).setup().get();
        // With auto-start, the screen opens the store URL formatted with the package name at once
        // and then finishes.
        Intent store = shadowOf(autoStart).getNextStartedActivity();
        assertEquals(String.format(app.getString(R.string.update_play_store_url), app.getPackageName()), store.getDataString());
        assertTrue(autoStart.isFinishing());
    }

    @Test
    public void theDeprecationDialogOpensTheRedirectLinkOrCloses() {
        installBrowser();
        RichardActivity main = new AppWalk().openMain();
        // Nothing in the app shows this dialog; it is shown here as a caller would.
        DeprecationModalFragment.newInstance().show(main.getSupportFragmentManager(), "deprecation");
        AppWalk.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's visible text is checked against a literal string, not a resource.
        assertTrue(AppWalk.showsText(dialog.getWindow().getDecorView(), "Open the main shopping app"));

        AppWalk.click(dialog.findViewById(R.id.deprecation_button));
        // The button opens the fixed deep link, dismisses the dialog and stores false under
        // should_show_deprecation_modal.
        assertEquals(DeprecationModalFragment.MSHOP_DEEPLINK_URI, AppWalk.lastStartedView(main).getDataString());
        assertFalse(dialog.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("should_show_deprecation_modal", true));

        DeprecationModalFragment.newInstance().show(main.getSupportFragmentManager(), "deprecation");
        AppWalk.settle();
        Dialog again = ShadowDialog.getLatestDialog();
        // The close button dismisses the dialog without starting anything.
        AppWalk.click(again.findViewById(R.id.modal_close_button));
        assertFalse(again.isShowing());
    }

    /** The dialog on screen that shows that text, or null. */
    private Dialog dialogShowing(int text) {
        // getShownDialogs also returns dismissed dialogs, so isShowing filters them out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppWalk.withText(dialog.getWindow().getDecorView(), app.getString(text)) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The alarm fires: VersionCheckReceiver hands it to the service's job, which the system then runs. */
    private void runDailyCheck() {
        // versionCheckAlarm must be non-null here; the service is created and handed the fired
        // intent directly, and settle lets posted work finish.
        Intent alarm = AppWalk.fireAlarm(versionCheckAlarm(), 19002, VersionCheckService.class);
        Robolectric.buildService(VersionCheckService.class).create().get().onHandleWork(alarm);
        AppWalk.settle();
    }

    private ShadowAlarmManager.ScheduledAlarm versionCheckAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are matched by the component of the intent saved in their PendingIntent; null
            // means no check is scheduled.
            if (VersionCheckReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Local time of day, as DateTime.now() reads it. */
    private static void at(int hour) {
        // Resetting to the system clock first makes DateTime.now() give today's date, not an
        // earlier pinned instant; at(22) then pins 22:00:00.000 today.
        DateTimeUtils.setCurrentMillisSystem();
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(hour, 0, 0, 0).getMillis());
    }

    private android.content.SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void awaitCached(String status) {
        // Polls up to 40 passes and then asserts, so a timeout shows the status actually cached;
        // the final settle lets the UI act on it.
        AppWalk.settleUntil(() -> status.equals(VersionCheckService.getCachedUpgradeStatus(app)), 40);
        assertEquals(status, VersionCheckService.getCachedUpgradeStatus(app));
        AppWalk.settle();
    }

    /** The next UpdateActivity the app started, or null. */
    private Intent startedUpdate() {
        // getNextStartedActivity consumes the queue, so intents for other activities are dropped
        // and are not seen by later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && UpdateActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent awaitStarted(Class<? extends Activity> activity) {
        // Up to 60 rounds, each draining the queue and then settling, before failing with the
        // activity's name.
        for (int i = 0; i < 60; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            AppWalk.settle();
        }
        throw new AssertionError(activity.getSimpleName() + " did not start");
    }

}
