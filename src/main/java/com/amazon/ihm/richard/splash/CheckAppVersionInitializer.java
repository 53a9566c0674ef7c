/*
 * Runs the app version check during splash on every launch. It first reschedules the periodic
 * check and records a metric, then reads the cached upgrade status to decide whether splash must
 * wait. If a cached status exists and is not "UPDATE_REQUIRED", splash completes at once, and the
 * live check runs in the background with its errors only reported. Otherwise completion waits for
 * the live check, and a failure shows an error dialog that either retries or exits the app.
 */
package com.amazon.ihm.richard.splash;

import android.support.v7.app.AppCompatActivity;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.KillSwitchUtil;
import com.amazon.ihm.richard.versionmanager.VersionCheckService;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for app version updates from FenceService.
 */
public class CheckAppVersionInitializer implements Initializer {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(CheckAppVersionInitializer.class);

    public static final String AUTO_START_UPDATE = "auto_start_downloading_update";
    public static final String BLOCKING = "blocking_update";

    private final AppCompatActivity activity;
    private final FenceClient fenceClient;
    private final MetricsFactory metricsFactory;

    public CheckAppVersionInitializer(SplashActivity activity) {
        this.activity = activity;
        this.fenceClient = RichardApplication.fromContext(activity).getFenceClient();
        this.metricsFactory = RichardApplication.fromContext(activity).getMetricsFactory();
    }

    @Override
    public void initialize(final InitializerCallback callback) {
        // The event is passed to rescheduleCheck and recorded right after it, so it carries
        // whatever that call adds.
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "Splash");
        VersionCheckService.rescheduleCheck(activity, metricEvent, false, DateTime.now());
        metricsFactory.record(metricEvent);
        String cachedUpgradeStatus = VersionCheckService.getCachedUpgradeStatus(activity);
        // A non-null value means splash must wait for the live check. A cached null or
        // "UPDATE_REQUIRED" waits; any other cached value, such as one not equal to
        // "UPDATE_REQUIRED", lets splash continue now.
        final InitializerCallback initializerCallback = cachedUpgradeStatus == null
                || "UPDATE_REQUIRED".equals(cachedUpgradeStatus)
                ? callback : null;
        if (initializerCallback == null) {
            callback.onComplete();
        }
        // The live check starts in both cases, which refreshes the status even when splash has
        // already completed.
        KillSwitchUtil.checkAppVersion(activity, fenceClient, metricsFactory, new Callback() {
            @Override
            public void onSuccess() {
                LOGGER.debug("Got version check success.");
                // Only the waiting case completes here; in the other case onComplete was already
                // called above, so it is never called twice.
                if (initializerCallback != null) {
                    initializerCallback.onComplete();
                }
            }

            @Override
            public void onException(Exception e) {
                // Skips all error handling when the activity is no longer valid, so no report is
                // made and no dialog is shown for a gone screen.
                if (!AndroidUtils.isActivityValid(activity)) {
                    LOGGER.debug("Ignoring error since activity reference isn't valid", e);
                    return;
                }
                // A failed version check is not fatal when a cached non-killed result exists.
                // Otherwise the user chooses between retrying and closing the app.
                if (initializerCallback == null) {
                    LOGGER.debug("Ignoring version check error since we have a cached non-killed result.");
                    new ErrorReporter(activity, e, "VersionCheck").report();
                } else {
                    // onComplete is never called on this path; the user must pick exit, which
                    // calls onApplicationExit, or retry, which calls onRetry.
                    new ErrorBuilder(activity, e)
                            .withFeature("VersionCheck")
                            .onCancel(new Runnable() {
                                @Override
                                public void run() {
                                    LOGGER.debug("Error checking killswitch state; closing app.");
                                    callback.onApplicationExit();
                                }
                            })
                            .onRetry(new Runnable() {
                                @Override
                                public void run() {
                                    LOGGER.debug("Retrying version check.");
                                    callback.onRetry();
                                }
                            }).build().show();
                }
            }
        });
    }

    @Override
    public boolean isOneTime() {
        return false;
    }
}
