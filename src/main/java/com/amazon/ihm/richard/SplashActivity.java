/*
 * Runs a fixed, ordered chain of initializers one at a time. Each initializer's completion
 * callback starts the next one, and the step after the last one routes the user onward. Every
 * onResume restarts the chain from the first initializer, unless a pending SSL error or no-network
 * flag was set through the public setters; in that case an error dialog is shown instead. The
 * static isInitialized flag survives across activity instances in the same process, so
 * initializers that report isOneTime are skipped once a full pass has finished. A restartable
 * profiler spans these resumes and is closed on success or abandoned on destroy.
 */
package com.amazon.ihm.richard;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.UsageInfo;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.android.common.ui.UiUtils;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.RestartablePageLoadProfiler;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.splash.BackgroundRefreshServiceInitializer;
import com.amazon.ihm.richard.splash.CheckAppVersionInitializer;
import com.amazon.ihm.richard.splash.ErrorLogsCleanupInitializer;
import com.amazon.ihm.richard.splash.Initializer;
import com.amazon.ihm.richard.splash.LoginInitializer;
import com.amazon.ihm.richard.splash.NotificationInitializer;
import com.amazon.ihm.richard.splash.OobeInitializer;
import com.amazon.ihm.richard.splash.PaymentPreferenceInitializer;
import com.amazon.ihm.richard.splash.SharedPreferenceInitializer;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.NetworkException;
import com.amazon.ihm.richard.versionmanager.UpdateActivity;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first activity to show up upon launching the app. Splash takes care of initializing required
 * parts of the app.
 */
public class SplashActivity extends AppCompatActivity implements InsecureActivity {
    private static final Logger LOGGER = LoggerFactory.getLogger(SplashActivity.class);

    /**
     * Static to track whether or not we've initialized yet. We use static to persist
     * this across SplashActivity onDestroy() and onCreate() calls.
     */
    private static volatile boolean isInitialized = false;

    /**
     * Sets whether or not that the app has been initialized.
     *
     * @param initialized If true, the app has been initialized once.
     */
    public static void setInitialized(final boolean initialized) {
        // Writes must happen on the main thread, while getInitialized reads without that check.
        // The field is volatile, so those reads see the latest write.
        StricterMode.expectMainThread();
        SplashActivity.isInitialized = initialized;
    }

    /**
     * See {@link #setInitialized(boolean)}. Does not expect the main thread. This should be checked before attempting to access Richard.
     *
     * @return true if the app is fully initialized. false otherwise.
     */
    static boolean getInitialized() {
        return isInitialized;
    }

    /**
     * List of initializers that this activity should run.
     */
    private List<Initializer> initializers;

    /**
     * Handler on the main looper.
     */
    private Handler mainLoopHandler;

    /**
     * See {@link com.amazon.ihm.richard.metrics.RestartablePageLoadProfiler}.
     */
    private RestartablePageLoadProfiler pageLoadProfiler;

    /**
     * MetricsFactory from the application.
     */
    private MetricsFactory metricsFactory;

    /** Nanosecond timestamp for start of app initialization. Does not survive process death. */
    private static long initializationStartTimeNs;

    /**
     * The dialog currently on screen, if any. Each resume dismisses it before starting again, and
     * onDestroy dismisses it too, so dialogs from earlier attempts do not pile up.
     */
    private Dialog errorDialog;
    /**
     * Computed once in onCreate. It is passed both to LoginInitializer and to the SSL error
     * handling in initialize.
     */
    private boolean webviewVersionHasCertIssue;
    /**
     * One-shot flags set through the public setters, possibly from other threads, hence volatile.
     * initialize reads each flag and clears it on the next pass, so each flag produces at most one
     * dialog.
     */
    private volatile boolean encounteredWebviewSslError;
    private volatile boolean hasNoNetworkButNotLoggedIn;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Recorded on every onCreate, so a recreated splash screen overwrites the earlier value
        // within the same process.
        initializationStartTimeNs = System.nanoTime();
        LOGGER.debug("SplashActivity onCreate()");

        UiUtils.hideSystemChrome(this);

        // Can now call super.onCreate, since we've hidden the appbar.
        super.onCreate(savedInstanceState);
        // Skipped initializers are posted here, so the next step runs on a later loop turn instead
        // of nesting deeper in the current call stack.
        mainLoopHandler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.splash);
        metricsFactory = RichardApplication.fromContext(this).getMetricsFactory();
        MetricsHelper.recordOneTimeEvent(getApplicationContext(), "FIRST_APP_START");

        webviewVersionHasCertIssue = AndroidUtils.doesSystemWebviewHasCertIssue(this);

        // Order matters: each entry starts only after the previous one calls onComplete. The chain
        // ends when the index reaches the list size, which is 8 here.
        initializers = ImmutableList.<Initializer>builder()
                .add(new OobeInitializer(this))
                .add(new LoginInitializer(this, webviewVersionHasCertIssue))
                .add(new SharedPreferenceInitializer(this))
                .add(new CheckAppVersionInitializer(this))
                .add(new PaymentPreferenceInitializer(this))
                .add(new BackgroundRefreshServiceInitializer(this))
                .add(new NotificationInitializer(this))
                .add(new ErrorLogsCleanupInitializer(this))
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOGGER.debug("SplashActivity onResume()");

        // Clears any dialog left over from the previous attempt before the chain is restarted.
        errorDialog = com.amazon.ihm.richard.util.UiUtils.dismissIfPresent(errorDialog);

        // A null profiler means this is the first resume since creation, because a successful pass
        // nulls it and finishes the activity. Only then is the application's cold start time
        // injected. Later resumes continue the same profiler.
        if (pageLoadProfiler == null) {
            pageLoadProfiler = new RestartablePageLoadProfiler(metricsFactory, "Splash");

            // We're capturing the cold start time here.
            final long initTimeMs = TimeUnit.MILLISECONDS.convert(
                    RichardApplication.fromContext(SplashActivity.this).getInitializationTimeNs(),
                    TimeUnit.NANOSECONDS);
            pageLoadProfiler.injectTime(initTimeMs);
            pageLoadProfiler.getMetricEvent().addTimer("InitTime", initTimeMs);
        } else {
            pageLoadProfiler.onResume();
        }

        // Every resume re-runs the chain from index 0, or shows a pending dialog. Initializers
        // that are not one-time therefore run again after each pause.
        initialize();
    }

    private void initialize() {
        // The SSL flag is checked first. If both flags are set, only the SSL dialog appears on
        // this pass, and the no-network flag waits for the next call to initialize.
        if (encounteredWebviewSslError) {
            encounteredWebviewSslError = false;
            // The dialog is stored so that the next resume or destroy dismisses it. The chain is
            // not started in this branch.
            errorDialog = AndroidUtils.handleWebviewSslError(
                    this,
                    "Auth.SignIn",
                    webviewVersionHasCertIssue,
                    new SSLHandshakeException("Webview SSL error"),
                    null,
                    null);
        } else if (hasNoNetworkButNotLoggedIn) {
            hasNoNetworkButNotLoggedIn = false;
            handleNoNetworkButNotLoggedIn();
        } else {
            initializeNext(0);
        }
    }

    private void handleNoNetworkButNotLoggedIn() {
        StricterMode.expectMainThread();

        // Retry calls initialize again, which now starts the chain at index 0 unless a new flag
        // has been set in the meantime. Cancel finishes the splash screen.
        errorDialog = new ErrorBuilder(this, new NetworkException())
            .withFeature("Auth.SignIn")
            .onCancel(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            })
            .onRetry(new Runnable() {
                @Override
                public void run() {
                    SplashActivity.this.initialize();
                }
            })
            .build();
        errorDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOGGER.debug("SplashActivity onPause()");
        // The profiler is null after a successful pass, so pausing then records nothing.
        if (pageLoadProfiler != null) {
            pageLoadProfiler.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOGGER.debug("SplashActivity onDestroy()");
        errorDialog = com.amazon.ihm.richard.util.UiUtils.dismissIfPresent(errorDialog);
        if (pageLoadProfiler != null) {
            // The profiler is still non-null here only if initialization never completed, so it is
            // reported as abandoned.
            pageLoadProfiler.onAbandoned();
        }
    }

    /**
     * Initialize initializers.
     *
     * @param index The index of the initializer in the initializers list.
     */
    private void initializeNext(final int index) {
        // Stops the chain once the activity is no longer valid, so a late callback from an
        // initializer does nothing.
        if (!AndroidUtils.isActivityValid(this)) {
            return;
        }
        // Equality ends the chain: with 8 initializers, index 8 means all have completed.
        if (index == initializers.size()) {
            // We're done
            onInitializationComplete();
            return;
        }

        // Get the initializer and run it.
        final Initializer initializer = initializers.get(index);
        // After a full pass, one-time initializers are skipped. The step is posted rather than
        // called directly, so a run of skips does not recurse on one stack.
        if (isInitialized && initializer.isOneTime()) {
            // Already initialized.
            mainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    LOGGER.debug("Already initialized; skipping initializer {}", initializer.getClass());
                    // Run the next initializer
                    initializeNext(index + 1);
                }
            });
        } else {
            LOGGER.debug("Initializing {}", initializer.getClass());
            // The callback drives the chain. onComplete advances to index + 1, onRetry repeats the
            // same index, and onApplicationExit finishes every activity in this task.
            initializer.initialize(new Initializer.InitializerCallback() {
                @Override
                public void onComplete() {
                    // Run the next initializer
                    initializeNext(index + 1);
                }

                @Override
                public void onApplicationExit() {
                    finishAffinity();
                }

                @Override
                public void onRetry() {
                    // Re-run this initializer.
                    initializeNext(index);
                }

                @Override
                public void onConfigurationStart(final String category) {
                    LOGGER.debug("Configuration start for category {}", category);
                }

                @Override
                public void onConfigurationEnd(final String category) {
                    LOGGER.debug("Configuration end for category {}", category);
                }

                @Override
                public void onIncompleteConfiguration(final String category) {
                    // Only the "PaymentPreference" category is handled. It opens the payment
                    // preference page in first-time mode and finishes the splash screen without
                    // running the remaining initializers or setting isInitialized. Any other
                    // category throws.
                    if ("PaymentPreference".equals(category)) {
                        final Intent i = getStartRichardActivityIntent();
                        i.setData(Uri.parse("richard://settings/payments/preference"));
                        i.putExtra("FirstTimeFlow", true);
                        startActivity(i);
                        finish();
                    } else {
                        throw new IllegalArgumentException(
                                "Unrecognized configuration category " + category);
                    }
                }
            });
        }
    }

    private void onInitializationComplete() {
        // Set before navigating away, so later chains in this process skip the one-time
        // initializers.
        isInitialized = true;

        // Success is recorded once. The profiler is then nulled, so onPause and onDestroy leave it
        // alone.
        if (pageLoadProfiler != null) {
            pageLoadProfiler.onSuccess();
            pageLoadProfiler = null;
        }

        // Start Richard activity, unless an update was requested.
        final Intent inIntent = getIntent();
        // The data string must match exactly to open the update screen. In that case the incoming
        // extras are not forwarded.
        if (inIntent != null && "richard://UpdateActivity".equals(inIntent.getDataString())) {
            startActivity(new Intent(this, UpdateActivity.class));
            finish();
        } else {
            final Intent startIntent = getStartRichardActivityIntent();
            if (inIntent != null) {
                // Incoming data takes precedence over the notification-preferences category.
                // Extras are copied over in either case.
                if (inIntent.getData() != null) {
                    // A special richard path has been passed in. Redirect there.
                    startIntent.setData(inIntent.getData());
                    // Only logs when the intent also carries the notifications category; see
                    // logClickstreamMetric.
                    logClickstreamMetric(inIntent);
                } else if (inIntent.getCategories() != null &&
                    inIntent.getCategories().contains(android.app.Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                    startIntent.setData(Uri.parse("richard://settings/notification"));
                }
                if (inIntent.getExtras() != null) {
                    startIntent.putExtras(inIntent.getExtras());
                }
            }
            startActivity(startIntent);
            finish();
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing RichardActivity in the task has the activities
     * above it cleared and receives this intent instead of a new instance being created.
     */
    private Intent getStartRichardActivityIntent() {
        final Intent i = new Intent(this, RichardActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /**
     * Records a clickstream event when the app was opened from a notification.
     */
    private void logClickstreamMetric(final Intent startingIntent) {
        // Records one event with a NotificationOpened counter of 1. The incoming data string
        // becomes the sub-page type.
        if (startingIntent.getCategories() != null && startingIntent.getCategories().contains(
                        "com.amazon.ihm.richard.NOTIFICATIONS")) {
            final UsageInfo info = new UsageInfo(
                    "NotificationOpened", "pageTouch", "IHM-DT", "Android")
                    .setPageAction("Open").setSubPageType(startingIntent.getDataString());
            final MetricEvent event = RichardApplication.fromContext(this)
                    .getClickstreamMetricsHelper()
                    .createClickStreamMetricEvent("Navigation", null, info);
            event.addCounter("NotificationOpened", 1.0);
            metricsFactory.record(event);
        }
    }

    /**
     * Takes effect on the next call to initialize, which shows the no-network dialog and clears
     * the flag.
     */
    public void setHasNoNetworkButNotLoggedIn(final boolean noNetworkButNotLoggedIn) {
        hasNoNetworkButNotLoggedIn = noNetworkButNotLoggedIn;
    }

    /**
     * Takes effect on the next call to initialize, which shows the SSL dialog and clears the flag.
     */
    public void setEncounteredWebviewSslError(final boolean encountered) {
        encounteredWebviewSslError = encountered;
    }

    /** For testing.*/
    void setPageLoadProfiler(final RestartablePageLoadProfiler profiler) {
        pageLoadProfiler = profiler;
    }

    /** For testing.*/
    void setWebviewVersionHasCertIssue(final boolean webviewVersionHasCertIssue) {
        this.webviewVersionHasCertIssue = webviewVersionHasCertIssue;
    }

    /**
     * Nanosecond timestamp of start of initialization. Does not survive process death.
     * @return
     *  Nanosecond timestamp of start of initialization. Or 0 if no initialization has been
     *  started this process.
     */
    public static long getInitializationStartTimeNs() {
        // Static and set in onCreate, so this returns 0 until a splash screen has been created in
        // this process.
        return initializationStartTimeNs;
    }
}
