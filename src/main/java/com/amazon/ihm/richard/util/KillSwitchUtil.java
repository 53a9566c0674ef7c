package com.amazon.ihm.richard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.CheckAppVersionOutput;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.splash.AppVersionCheckTask;
import com.amazon.ihm.richard.versionmanager.UpdateActivity;

import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for performing a kill-switch check.
 *
 * The kill-switch is query against Fence that determines if there are any new app updates available.
 * When no update is available, nothing will happen.
 * When a non-blocking update (update recommended) is available and no callback is given, an in-app notification is displayed.
 * When a blocking update is available, the user is redirected to the update activity.
 *
 */
public final class KillSwitchUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(KillSwitchUtil.class);

    private KillSwitchUtil() {}

    /**
     * Executes request to check the latest version of the app.
     * Checks if update is required - then it blocks running the activity
     * and forces app update. Otherwise, it shows in-app notification
     * in case if update is recommended.
     *
     * @param activity - reference to Activity.
     * @param fenceClient - fence client.
     * @param metricsFactory - metrics factory.
     * @param callback - used to notify caller about the result. Can be null.
     */
    public static void checkAppVersion(final AppCompatActivity activity,
                                       final FenceClient fenceClient,
                                       final MetricsFactory metricsFactory,
                                       final Callback callback) {


        // The application is captured here, while the activity is known to be valid, so the event
        // bus post in onSuccess still works if the activity has gone away by then.
        final RichardApplication application = RichardApplication.fromContext(activity);

        // Each outcome reaches the caller's callback exactly once. A usable result gives
        // onSuccess. An error, a cancellation, or having no usable activity gives onException.
        final CancellableCallback<CheckAppVersionOutput> appVersionCallback =
                new CancellableCallback<CheckAppVersionOutput>() {

                    // Reference to applicationContext is stored here for the edge-case
                    // where activity is no long valid. See onSuccess below.
                    private final Context applicationContext = activity.getApplicationContext();

                    @Override
                    public void onSuccess(final CheckAppVersionOutput checkAppVersionOutput) {

                        // The activity being used as a reference for the checkAppVersion task can have a very short lifespan.
                        // If the following scenario plays out:
                        //  * Activity A is in the foreground.
                        //  * App gets backgrounded, Activity A's onStop is called.
                        //  * There are no other activities on the stack, so Activity A's ViewModel onCleared is called.
                        //  * There's some in-flight checkAppVersion results remaining.
                        //
                        //  In this case, when the checkAppVersion results come back the reference to Activity A
                        //  will not be valid.  `startActivity` will fail, and its call will fall on its face.
                        //
                        // The solution here is to check if the referenced Activity is valid.  If not, fall
                        // back to the Richard Application's visible activity.
                        Activity activityReference = activity;
                        // Falls back to whichever activity is visible now. That may be null if
                        // nothing is in the foreground.
                        if (!AndroidUtils.isActivityValid(activityReference)) {
                            activityReference = RichardApplication.fromContext(applicationContext).getVisibleActivityListener().getVisibleActivity();
                            if (activityReference != null) {
                                LOGGER.debug("Trying alternative activity {} since passed activity reference is no longer valid.", activityReference.getClass().getSimpleName());
                            }
                        }

                        // Checked again after the fallback. If neither activity is usable, the
                        // result is dropped and the caller gets an exception instead of success.
                        if (!AndroidUtils.isActivityValid(activityReference)) {
                            LOGGER.debug("Ignoring CheckAppVersion response since activity reference is no longer valid.");
                            if (callback != null) {
                                callback.onException(new RuntimeException("No available activity reference to show kill-switch."));
                            }
                            return;
                        }

                        // Success is reported before the result is acted on, and for every result,
                        // including UP_TO_DATE.
                        if (callback != null) {
                            callback.onSuccess();
                        }

                        final String versionCheckResult = checkAppVersionOutput.getAppVersionCheckResult();
                        LOGGER.debug("onSuccess with result: {}", versionCheckResult);

                        final Intent updateIntent = new Intent(activityReference, UpdateActivity.class);

                        // A required update opens UpdateActivity at once, with or without a
                        // callback.
                        if ("UPDATE_REQUIRED".equals(versionCheckResult)) {
                            updateIntent.putExtra("blocking_update", true);
                            activityReference.startActivity(updateIntent);
                        } else if ("UPDATE_RECOMMENDED".equals(versionCheckResult) && callback == null) {
                            // This extra is to start automatically after user tapped on update button
                            // in the headsup notification.
                            updateIntent.putExtra("auto_start_downloading_update", true);
                            // The notification is only enqueued when there is no callback. With a
                            // callback, a recommended update shows nothing here, and only the
                            // event below is posted.
                            enqueueKillSwitchInAppNotification(metricsFactory, versionCheckResult, activityReference, updateIntent);
                        }

                        // Any result other than UP_TO_DATE, including an unrecognized or null
                        // result, posts AppUpdateAvailableEvent.
                        if (!"UP_TO_DATE".equals(versionCheckResult)) {
                            application.getEventBus().post(new Events.AppUpdateAvailableEvent());
                        }
                    }

                    @Override
                    public void onException(final Exception exception) {
                        LOGGER.error("CheckAppVersion finished with error: {}", exception);

                        if (callback != null) {
                            callback.onException(exception);
                        }

                        // The application context is used so reporting does not depend on the
                        // activity still being alive.
                        new ErrorReporter(applicationContext, exception, "VersionCheck")
                                .report();
                    }

                    @Override
                    public void onCancel() {
                        LOGGER.debug("onCancel {}", AppVersionCheckTask.class);
                        if (callback != null) {
                            // Cancellation reaches the caller as a CancellationException through
                            // onException. Unlike onException above, it is not reported through
                            // ErrorReporter.
                            callback.onException(new CancellationException());
                        }
                    }
                };

        final DebugSettingsPreferences prefs = application.getDebugSettingsPreferences();

        // The task receives the original activity. The update channel comes from debug settings.
        application.getTaskScheduler().schedule(
                new AppVersionCheckTask(
                        activity,
                        prefs.getUpdateChannel(),
                        appVersionCallback,
                        fenceClient
                ));
    }

    private static void enqueueKillSwitchInAppNotification(MetricsFactory metricsFactory,
                                                           String versionCheckResult,
                                                           final Activity activity,
                                                           final Intent updateIntent) {
        // The metric carries the check result as KillSwitchReason so the notification's metrics
        // record why it was shown.
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "KillSwitch");
        metricEvent.addString("KillSwitchReason", versionCheckResult);
        InAppNotification.Builder builder =
                new InAppNotification.Builder(activity,
                        R.color.base_light,
                        new InAppNotification.Message(
                                R.string.update_in_app_message,
                                R.color.snackbar_default_text))
                        .withDuration(-2)
                        .withAction(new InAppNotification.Action(
                                R.string.update_in_app_action,
                                R.color.success,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Launches the same intent, with its auto-start extra,
                                        // from the activity captured when the notification was
                                        // enqueued.
                                        activity.startActivity(updateIntent);
                                    }
                                }))
                        .withMetrics(metricEvent);

        builder.enqueue();
    }
}
