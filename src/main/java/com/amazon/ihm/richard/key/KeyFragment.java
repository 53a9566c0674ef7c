/*
 * Shows a scannable entry key image and keeps it fresh. onResume clears the display and starts key
 * loader id 1. Each successful load either paints the bitmap or shows an inline error, then arms a
 * one-thread scheduler that restarts the loader 30 seconds later; a failed load offers retry
 * through a dialog. Two atomic flags tie this together: isKeyGenerationScheduled stops refreshes
 * being scheduled twice, and isInitialKeyLoadComplete marks the first load after each resume,
 * which finishes the launch profiler and settles any deferred cache invalidation. Between onResume
 * and onPause the fragment listens on the event bus for network, cache, trip, bag-offer and
 * session events. Separately, the bag button fetches eligible bags and opens a selection sheet or
 * a notification.
 */
package com.amazon.ihm.richard.key;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.android.common.concurrency.LoggingNamedThreadFactory;
import com.amazon.ihm.fence.BagsPurchaseNotSupportedException;
import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetEligibleBagsOutput;
import com.amazon.ihm.fence.GetPaymentInstrumentsV2Output;
import com.amazon.ihm.fence.NoValidTripException;
import com.amazon.ihm.fence.NonRetryableException;
import com.amazon.ihm.fence.PaymentInstrument;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.amazon.ihm.richard.authentication.CustomerNameAsyncTask;
import com.amazon.ihm.richard.bags.BagManager;
import com.amazon.ihm.richard.bags.BagSelectionBottomSheetDialogFragment;
import com.amazon.ihm.richard.bags.BagUsageInfo;
import com.amazon.ihm.richard.bags.GetBagsAsyncTask;
import com.amazon.ihm.richard.concurrency.AsyncTaskResult;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.datetime.DeviceClockManager;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.amazon.ihm.richard.debug.DebugUtils;
import com.amazon.ihm.richard.metrics.ClickstreamMetricsHelper;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.metrics.RefMarkerConstants;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.pasttrips.TripFormatUtils;
import com.amazon.ihm.richard.pasttrips.TripUtils;
import com.amazon.ihm.richard.pasttrips.TripsCacheManager;
import com.amazon.ihm.richard.payments.PaymentPreferenceLoader;
import com.amazon.ihm.richard.risk.RiskAssessmentNotificationsUtil;
import com.amazon.ihm.richard.screen.ScreenManager;
import com.amazon.ihm.richard.stores.StoreMapFragment;
import com.amazon.ihm.richard.stores.StoreSummaryNetworkHelper;
import com.amazon.ihm.richard.stores.StoresCacheManager;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.AnimationUtil;
import com.amazon.ihm.richard.util.ApplicationBreadcrumbs;
import com.amazon.ihm.richard.util.ApplicationBreadcrumbs.Breadcrumb;
import com.amazon.ihm.richard.util.ErrorBuilder;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.KillSwitchUtil;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.amazon.ihm.richard.util.SpanUtils;
import com.amazon.ihm.richard.util.UiUtils;
import com.amazon.ihm.richard.views.BagFabView;
import com.amazon.ihm.richard.views.StoreSummaryView;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.amazon.ihm.richard.util.ApplicationBreadcrumbs.APP_BACKGROUND;

public class KeyFragment extends RichardFragmentBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyFragment.class);
    /**
     * 30,000 ms. scheduleKeyRefresh uses it both as the delay before the first refresh and as the
     * gap between refreshes.
     */
    private static final long REFRESH_QR_CODE_INTERVAL = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
    /**
     * logAppLaunchToScannableKeyMetrics counts a cold start only when the whole breadcrumb trail
     * equals this list: the splash activity, then this fragment.
     */
    private static final List<Breadcrumb> COLD_START_TO_KEY_BREADCRUMBS = ImmutableList
            .<Breadcrumb>builder()
            .add(Breadcrumb.fromActivityClass(SplashActivity.class))
            .add(Breadcrumb.fromFragmentClass(KeyFragment.class))
            .build();
    /**
     * A warm start is matched only against the end of the trail: the app went to the background,
     * and this fragment came next.
     */
    private static final List<Breadcrumb> WARM_START_TO_KEY_BREADCRUMBS = ImmutableList
            .<Breadcrumb>builder()
            .add(APP_BACKGROUND)
            .add(Breadcrumb.fromFragmentClass(KeyFragment.class))
            .build();
    /**
     * 30,000 ms on either side of the device clock. onShoppingSessionStartEvent compares the
     * absolute difference, so a session start slightly in the future also counts.
     */
    private static final long ALLOWED_TOOLTIP_VARIANCE_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(30, TimeUnit
            .SECONDS);
    /**
     * Passed to bagFabView.showTooltip, which keeps the tooltip up for 30,000 ms.
     */
    private static final long BAG_TOOLTIP_DURATION_MS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    public static final String INTENT_DATA_KEY = "richard://key";

    /**
     * Set when a key load starts (onResume, restartLoader) or when scheduleKeyRefresh claims it.
     * Cleared when a load finishes, in onPause, and by safelyShutdownScheduler when it stops a
     * running scheduler. scheduleKeyRefresh builds a scheduler only when it reads false.
     */
    private final AtomicBoolean isKeyGenerationScheduled = new AtomicBoolean(false);
    /**
     * Reset to false in onResume. Only the first load result after that flips it to true, so the
     * KeyGeneration profiler is finished or failed once per resume, and cache invalidation events
     * are deferred until then.
     */
    private final AtomicBoolean isInitialKeyLoadComplete = new AtomicBoolean(false);

    /**
     * Keeps track of when we started refreshing the key each time we do a
     * subsequent key refresh (non-initial).
     */
    private Long keyRefreshIntervalStart;

    /**
     * These view fields exist only between ButterKnife.bind in onCreateView and ButterKnife.unbind
     * in onDestroyView; outside that window they are null.
     */
    @Bind(R.id.your_key_messaging) TextView enterMessaging;
    @Bind(R.id.market_key) ImageView imageView;
    @Bind(R.id.key_container) View keyContainer;
    @Bind(R.id.error_key) View errorKey;
    @Bind(R.id.no_network_banner) RelativeLayout noNetworkBanner;
    @Bind(R.id.key_overall_layout) LinearLayout keyOverallLayout;
    @Bind(R.id.progress_bar) ProgressBar progressBar;

    /**
     * This layout encompasses both the customer name TextView and the trip time
     * TextView displayed on the key. We remove these as a group so that neither
     * shows before a key is displayed.
     */
    @Bind(R.id.welcome_message_container) View welcomeMessageContainer;
    @Bind(R.id.customer_name) TextView customerNameTextView;

    /**
     * This layout encompasses the inline error message and its action.
     */
    @Bind(R.id.inline_error_container) View inlineErrorContainer;
    @Bind(R.id.inline_error_message) TextView inlineErrorMessage;
    @Bind(R.id.inline_error_action) Button inlineErrorAction;
    @Bind(R.id.trip_time) TextView tripTimeTextView;
    @Bind(R.id.trip_time_container) ViewGroup tripTimeContainer;

    @Bind(R.id.store_hours_view) StoreSummaryView storeSummaryView;

    @Bind(R.id.bag_fab) BagFabView bagFabView;

    private EventBus eventBus;
    private FenceClient fenceClient;
    private AuthenticationManager authenticationManager;
    /**
     * Pixel size of the key image from the key_image_size dimension. It feeds the padding
     * calculation for the entry message.
     */
    private int keyWidthPx;
    /**
     * At most one error dialog is held here. A load failure dismisses the previous dialog before
     * showing a new one, bag errors replace it through UiUtils.replaceDialog, and onStop dismisses
     * it.
     */
    private Dialog errorDialog;
    private SigningKeyStore signingKeyStore;
    private ScreenManager screenManager;
    private KeyManager keyManager;
    private ScheduledExecutorService scheduler;
    private MetricsFactory metricsFactory;
    private TripsCacheManager tripsCacheManager;
    /**
     * Records whether paintKey raised the screen brightness, so onPause resets it once and then
     * clears the flag.
     */
    private boolean keyBrightnessEnabled;
    private DeviceClockManager deviceClockManager;
    private DebugSettingsPreferences debugSettingsPreferences;
    private StoresCacheManager storesCacheManager;
    private FeatureManager featureManager;
    private BagManager bagManager;
    private TaskScheduler taskScheduler;
    private ClickstreamMetricsHelper clickstreamMetricsHelper;
    /**
     * Replaced on every bag tap and every retry; GetBagsTaskCallback reads whichever profiler is
     * current when it fires.
     */
    private PageLoadProfiler bagEligibilityProfiler;
    /**
     * Created afresh in onResume. It times the first key shown after each resume.
     */
    private ZdaAwareKeyGenerationProfiler ctAtfKeyLoadPageProfiler;
    /**
     * Created in onCreateLoader, so each loader, initial or refresh, gets its own profiler. It is
     * null until the first loader is created, hence the null check in onPause.
     */
    private ZdaAwareKeyGenerationProfiler keyRefreshProfiler;
    /**
     * Holds an invalidation that arrived before the initial key load finished.
     * handleDeferredCacheInvalidationEvent settles it when that load completes, and clears it.
     */
    private Events.KeyCacheInvalidationEvent deferredKeyCacheInvalidationEvent;
    private AccessibilityHelper accessibilityHelper;
    private SharedPreferences sharedPreferences;
    /**
     * Set once the launch-to-key latency has been logged, or after a load failure. onPause clears
     * it, so each resume logs latency at most once and never after a failed load.
     */
    private boolean shouldSkipScannableKeyMetrics;

    /**
     * Shared by onResume (initLoader) and restartLoader, both using loader id 1; each creation
     * goes through onCreateLoader below.
     */
    private ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<GenerateQRCodeLoaderOutput> qrLoaderCallbacks = new
            ExceptionHandlingAsyncTaskLoader.LoaderCallbacks<GenerateQRCodeLoaderOutput>() {

                // Each new loader gets a new KeyRefresh profiler, and that profiler's metric event
                // goes into the loader so the load can add its own measurements. The image size is
                // the key_image_size dimension truncated to int.
                @Override
                public Loader<AsyncTaskResult<GenerateQRCodeLoaderOutput>> onCreateLoader(int id, Bundle args) {
                    LOGGER.debug("Creating new page load profiler within onCreateLoader");
                    keyRefreshProfiler = new ZdaAwareKeyGenerationProfiler(metricsFactory, "KeyRefresh");
                    return new GenerateQRCodeLoader(getContext(), (int) getResources().getDimension(R.dimen.key_image_size),
                            keyManager, keyRefreshProfiler.getMetricEvent(), signingKeyStore, deviceClockManager);
                }

                // Runs once per finished key load. Shown keys and messages both end here, and only
                // results that reach paintKey also arm the next refresh.
                @SuppressLint("InlinedApi")
                @Override
                protected void onLoadSuccess(Loader<AsyncTaskResult<GenerateQRCodeLoaderOutput>> loader, GenerateQRCodeLoaderOutput output) {
                    LOGGER.debug("onLoadSuccess: {}", loader);

                    // Clearing the flag first lets scheduleKeyRefresh at the end of this method
                    // replace any running scheduler with a new 30 s cycle timed from this paint.
                    isKeyGenerationScheduled.set(false);
                    progressBar.setVisibility(View.GONE);
                    // If an invalidation was deferred and this key was requested at a different
                    // time than the event names, a fresh load is started and the event is dropped.
                    handleDeferredCacheInvalidationEvent(output.getRequestTimestamp());

                    // Check if the key result came from our cache before we finish the timer.
                    boolean isKeyResultCached = output.isKeyResultCached();
                    // Both profilers learn whether the key came from cache before
                    // finishKeyLoadProfilers finishes them further down.
                    ctAtfKeyLoadPageProfiler.suppressZdaTimer(isKeyResultCached);
                    keyRefreshProfiler.suppressZdaTimer(isKeyResultCached);

                    KeyResult keyResult = output.getKeyResult();

                    MetricEvent metricEvent = keyRefreshProfiler.getMetricEvent();
                    // Recorded as 0 on every load so the metric always appears; the unknown-reason
                    // branch below adds 1.
                    metricEvent.addCounter("EvaluateCustomerUnknownReason", 0);
                    // A debug switch swaps in a credit-card challenge error while keeping the real
                    // token, the ZDA flag and the blocked-at-gate info, so the error path can be
                    // exercised with a live result.
                    if (debugSettingsPreferences.isEnabled("ForceCreditCardChallenge")) {
                        keyResult = new KeyResult(
                                keyResult.getRecognitionToken(),
                                DebugUtils.createCreditCardChallengeError(),
                                keyResult.isZdaPerformed(),
                                keyResult.getBlockedAtGateInfo());
                    }

                    // Destroying the consumed loader makes the next initLoader or restartLoader
                    // with id 1 build a new loader, and a new profiler, through onCreateLoader.
                    getLoaderManager().destroyLoader(loader.getId());

                    // A fraud block shows the inline text panel without the error key image
                    // (isError false, message true) and hides the action. It then loads payment
                    // instruments on loader id 2 to name the blocked card. The key is still
                    // painted below, since this branch does not return.
                    if (keyResult.isBlockedAtGate() && keyResult.getBlockedAtGateInfo().getBlockedReason().equals("CC_FRAUD")) {
                        String paymentInstrumentId = keyResult.getBlockedAtGateInfo().getPaymentInstrumentId();
                        setKeyErrorVisible(false, true);
                        hideErrorAction();
                        // Hidden after setKeyErrorVisible, because that call refreshes the bag
                        // button from the error key's visibility, which is off here, and could
                        // show it again.
                        bagFabView.setVisibility(View.GONE);
                        getLoaderManager().initLoader(2, null,
                                new PaymentInstrumentsLoaderCallbacks(paymentInstrumentId)).forceLoad();
                    } else if (keyResult.isAllowedEntry()) {
                        // Allowed entry exposes the key to accessibility services and returns the
                        // layout to plain key mode.
                        keyContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        setKeyErrorVisible(false, false);
                    } else {
                        // Disallowed entry hides the key and everything inside it from
                        // accessibility services.
                        keyContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

                        // We also should not try to record a key refresh interval for
                        // situations where we aren't refreshing the key.
                        keyRefreshIntervalStart = null;

                        // A null reason counts as unknown. Otherwise CardChallengePresented is 1
                        // only for the reason CardNotPresentTransactionChallenge, for example, and
                        // 0 for any other.
                        String errorReason = RiskAssessmentNotificationsUtil.getErrorReasonForResult(keyResult);
                        LOGGER.debug("Entry disallowed; preparing message for reason {}", errorReason);
                        if (errorReason == null) {
                            metricEvent.addCounter("EvaluateCustomerUnknownReason", 1);
                        } else {
                            metricEvent.addCounter("CardChallengePresented", "CardNotPresentTransactionChallenge".equals(
                                    errorReason) ? 1 : 0);
                        }

                        // True only when notification metadata exists for the reason; the error
                        // key and its message are then on screen and no key is painted or
                        // refreshed.
                        if (setupErrorKeyForReason(errorReason)) {
                            LOGGER.debug("Error key with message shown.");
                            // Profilers are finished here because this early return skips
                            // paintKey, which otherwise finishes them.
                            finishKeyLoadProfilers(keyResult.isZdaPerformed());
                            return;
                        }

                        // If we fail to paint an actionable error, show the regular key.
                        setKeyErrorVisible(false, false);
                    }

                    LOGGER.debug("Rendering key.");
                    // Order matters here: paintKey finishes the profilers and starts the interval
                    // timer, the latency metric reads the breadcrumbs, and scheduleKeyRefresh then
                    // arms the next refresh.
                    paintKey(output);
                    logAppLaunchToScannableKeyMetrics();
                    scheduleKeyRefresh();
                }

                // Clears the pending flag and the spinner, records the error on the profilers, and
                // shows a dialog offering retry.
                @Override
                protected void onLoadFailure(Loader<AsyncTaskResult<GenerateQRCodeLoaderOutput>> loader, Exception e) {
                    LOGGER.error("Loader {} finished with error", loader, e);
                    isKeyGenerationScheduled.set(false);
                    progressBar.setVisibility(View.GONE);

                    // The first failure after a resume counts as the initial load. The deferred
                    // invalidation is settled with a null timestamp, which always triggers a
                    // refresh when one is pending, and the launch profiler records the error.
                    if (!isInitialKeyLoadComplete.getAndSet(true)) {
                        handleDeferredCacheInvalidationEvent(null);
                        ctAtfKeyLoadPageProfiler.onError(e);
                    }

                    keyRefreshProfiler.onError(e);
                    // Keeps a single dialog on screen when failures repeat.
                    if (errorDialog != null) {
                        errorDialog.dismiss();
                        errorDialog = null;
                    }

                    // Cancelling turns the failure into an inline message with a retry button;
                    // choosing retry reloads at once. Both paths call resetAndRefreshKey.
                    errorDialog = new ErrorBuilder(getActivity(), e)
                            .withFeature("Key.Load")
                            .onCancel(new Runnable() {
                                @Override
                                public void run() {
                                    inlineErrorMessage.setText(R.string.key_inline_failure_to_load_message);
                                    inlineErrorAction.setText(R.string.error_dialog_retry);
                                    inlineErrorAction.setVisibility(View.VISIBLE);
                                    inlineErrorAction.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resetAndRefreshKey();
                                        }
                                    });
                                    setKeyErrorVisible(true, true);
                                }
                            })
                            .onRetry(new Runnable() {
                                @Override
                                public void run() {
                                    resetAndRefreshKey();
                                }
                            })
                            .withTitle(R.string.qr_code_generation_error_title)
                            .withMessage(R.string.qr_code_generation_error_body)
                            .build();

                    errorDialog.show();
                    getLoaderManager().destroyLoader(loader.getId());

                    // A failed load would make the launch latency meaningless, so it is skipped
                    // for the rest of this resume, even if a later retry succeeds.
                    shouldSkipScannableKeyMetrics = true;
                }

                @Override
                public void onLoaderReset(Loader<AsyncTaskResult<GenerateQRCodeLoaderOutput>> loader) {
                    LOGGER.debug("onLoaderReset: {}", loader);
                }

                // The KeyGeneration profiler finishes only for the first result after a resume,
                // guarded by getAndSet; the KeyRefresh profiler finishes for every load.
                private void finishKeyLoadProfilers(boolean zdaPerformed) {
                    if (!isInitialKeyLoadComplete.getAndSet(true)) {
                        handleDeferredCacheInvalidationEvent(null);
                        ctAtfKeyLoadPageProfiler.onSuccess(zdaPerformed);
                    }
                    keyRefreshProfiler.onSuccess(zdaPerformed);
                }

                // Raises brightness if that feature is on, shows the bitmap and message, records
                // the refresh interval, finishes the profilers, and marks the key shown in the
                // background.
                private void paintKey(final GenerateQRCodeLoaderOutput output) {
                    keyBrightnessEnabled = FeatureHelper.isKeyBrightnessEnabled(getContext());

                    // Counter to track how many users have key brightness feature enabled
                    MetricsHelper.recordCounter(getContext(), "KeyFragment",
                            "KeyBrightnessEnabled", keyBrightnessEnabled ? 1 : 0);

                    if (keyBrightnessEnabled) {
                        screenManager.ensureMinimumScreenBrightness(getActivity(), metricsFactory);
                    }

                    imageView.setImageBitmap(output.getBitmap());
                    imageView.setVisibility(View.VISIBLE);
                    enterMessaging.setVisibility(View.VISIBLE);

                    // Measures from the previous paint to this one. For example, a paint at
                    // 100,000 ms elapsed followed by one at 131,200 ms records 31,200 ms. The
                    // start is null after onResume, onPause or a disallowed result, so the first
                    // key after those records nothing.
                    if (keyRefreshIntervalStart != null) {
                        keyRefreshProfiler.getMetricEvent().addTimer("SubsequentKeyRefreshInterval",
                                SystemClock.elapsedRealtime() - keyRefreshIntervalStart);
                        keyRefreshIntervalStart = null;
                    }

                    finishKeyLoadProfilers(output.getKeyResult().isZdaPerformed());

                    // Begins the interval that the next paint will measure.
                    keyRefreshIntervalStart = SystemClock.elapsedRealtime();
                    MetricsHelper.recordOneTimeEvent(getContext(), "FIRST_KEY");

                    CancellableCallback<Void> markShownCallback = new CancellableCallback<Void>() {
                        @Override
                        public void onSuccess(Void ignored) {
                            LOGGER.debug("Successfully marked key shown");
                        }

                        @Override
                        public void onException(Exception e) {
                            LOGGER.error("Could not mark key shown", e);
                            new ErrorReporter(getContext(), e, "Key.MarkShown").report();
                        }

                        @Override
                        public void onCancel() {
                            LOGGER.debug("Mark key shown onCancel called");
                        }
                    };

                    // The token is marked shown as a LOW priority task on the application
                    // scheduler. A failure is only logged and reported; the key stays on screen.
                    RichardApplication.fromContext(getContext()).getTaskScheduler().schedule(
                            new ExceptionHandlingAsyncTask<Void, Void, Void>(markShownCallback) {
                                @Override public TaskPriority getPriority() { return TaskPriority.LOW; }

                                @Override protected Void doInBackgroundInternal(Void... params) throws Exception {
                                    keyManager.markKeyShown(output.getRecognitionToken());
                                    return null;
                                }
                            }
                    );
                }
            };

    /**
     * Sets the right padding of the entry message to half of the key width's remainder modulo 41.
     */
    private void updateEnterMessagingPaddingToAccountForAztecCodeImagePadding() {
        // For example, a key 600 px wide gives 600 % 41 = 26, so the right padding becomes 26 / 2
        // = 13 px, with integer division dropping any half pixel.
        int aztecQrCodeGenerationPadding = keyWidthPx % 41;
        int fudge = aztecQrCodeGenerationPadding / 2;
        enterMessaging.setPadding(enterMessaging.getPaddingLeft(), enterMessaging.getPaddingTop(), fudge,
                enterMessaging.getPaddingBottom());
    }

    /**
     * Logs launch-to-key latency at most once per resume. A cold start is timed from
     * SplashActivity's initialization start, and a warm start from the sticky foreground event.
     */
    private void logAppLaunchToScannableKeyMetrics() {
        final Context context = getContext();
        final RichardApplication application = RichardApplication.fromContext(context);
        // Checked after the application lookup, so that lookup runs even when the metric is
        // skipped.
        if (shouldSkipScannableKeyMetrics) {
            return;
        }

        final ApplicationBreadcrumbs applicationBreadcrumbs = application.getApplicationBreadcrumbs();

        if (applicationBreadcrumbs.matches(COLD_START_TO_KEY_BREADCRUMBS)) {
            // Nanoseconds are truncated to milliseconds; for example, 1,234,567,890 ns records
            // 1,234 ms. The same value goes into both the cold-start timer and the combined timer.
            final long nanos = System.nanoTime() - SplashActivity.getInitializationStartTimeNs();
            final long millis = TimeUnit.NANOSECONDS.toMillis(nanos);
            MetricsHelper.recordTimer(getContext(), "AppLaunchToKey/ColdStart", "Time", millis);
            MetricsHelper.recordTimer(getContext(), "AppLaunchToKey", "Time", millis);
        } else if (applicationBreadcrumbs.endsWith(WARM_START_TO_KEY_BREADCRUMBS)) {
            // getStickyEvent returns the last posted ForegroundEvent still held by the bus, or
            // null if none was posted.
            final Events.ForegroundEvent foregroundEvent = eventBus.getStickyEvent(Events.ForegroundEvent.class);
            if (foregroundEvent != null) {
                final long nanos = System.nanoTime() - foregroundEvent.startTimeNs;
                final long millis = TimeUnit.NANOSECONDS.toMillis(nanos);
                MetricsHelper.recordTimer(getContext(), "AppLaunchToKey/WarmStart", "Time", millis);
                MetricsHelper.recordTimer(getContext(), "AppLaunchToKey", "Time", millis);
            } else {
                AndroidUtils.dCheck(LOGGER, "Got a warm start but foreground event was null! Not logging " +
                        "latency metric.");
            }
        }

        // Set even when neither trail matched, so no later key in this resume is checked again.
        shouldSkipScannableKeyMetrics = true;
    }

    /**
     * Settles a deferred invalidation. Nothing deferred means nothing happens. A null timestamp or
     * a different timestamp triggers resetAndRefreshKey. An equal timestamp means the shown key
     * was requested at the event's time, so it stands. In every case the deferred event is then
     * cleared.
     */
    private void handleDeferredCacheInvalidationEvent(Long keyRequestTimestamp) {
        // Do nothing if we haven't deferred a key cache invalidation event.
        if (deferredKeyCacheInvalidationEvent == null) {
            return;
        }

        if (keyRequestTimestamp == null
                || !keyRequestTimestamp.equals(deferredKeyCacheInvalidationEvent.requestTimestamp)) {
            LOGGER.debug("Refreshing key due to key cache invalidation event");
            resetAndRefreshKey();
        }

        deferredKeyCacheInvalidationEvent = null;
    }

    /**
     * Fetches shared services from the application object. Every later lifecycle method and
     * callback relies on these fields, so nothing here may be moved after onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        RichardApplication richardApplication = RichardApplication.fromContext(getContext());
        this.eventBus = richardApplication.getEventBus();
        this.fenceClient = richardApplication.getFenceClient();
        this.authenticationManager = richardApplication.getAuthenticationManager();
        this.keyManager = richardApplication.getKeyManager();
        this.metricsFactory = richardApplication.getMetricsFactory();
        this.signingKeyStore = richardApplication.getSigningKeyStore();
        this.tripsCacheManager = richardApplication.getTripsCacheManager();
        this.deviceClockManager = richardApplication.getDeviceClockManager();
        this.debugSettingsPreferences = richardApplication.getDebugSettingsPreferences();
        this.storesCacheManager = richardApplication.getStoresCacheManager();
        this.featureManager = richardApplication.getFeatureManager();
        this.bagManager = richardApplication.getBagManager();
        this.taskScheduler = richardApplication.getTaskScheduler();
        this.clickstreamMetricsHelper = richardApplication.getClickstreamMetricsHelper();
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onPrepareOptionsMenu would not run and the key menu item would stay
        // visible.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.key, container, false);
        // Views must be bound before keyWidthPx and the padding step below touch enterMessaging.
        ButterKnife.bind(this, view);

        keyWidthPx = getResources().getDimensionPixelSize(R.dimen.key_image_size);
        screenManager = new ScreenManager();
        accessibilityHelper = RichardApplication.fromContext(getContext()).getAccessibilityHelper();

        updateEnterMessagingPaddingToAccountForAztecCodeImagePadding();

        // Invalidate the menu since this fragment is used to determine the presence of menu items
        getActivity().supportInvalidateOptionsMenu();

        // Runs the app version check each time the view is created, with null as the last
        // argument.
        KillSwitchUtil.checkAppVersion(getRichardActivity(), fenceClient, metricsFactory, null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the load starts means invalidation and network events during the
        // first load are handled.
        eventBus.register(this);

        populateCustomerName();
        populateLatestTripTime();

        removeKeyFromDisplay();
        keyRefreshIntervalStart = null;

        // The flag is set before initLoader, so scheduleKeyRefresh below reads true and schedules
        // nothing; the 30 s cycle starts only after the first successful paint.
        ctAtfKeyLoadPageProfiler = new ZdaAwareKeyGenerationProfiler(metricsFactory, "KeyGeneration");
        isInitialKeyLoadComplete.set(false);

        isKeyGenerationScheduled.set(true);
        // initLoader reuses an existing loader with id 1 if one survived; onStop destroys it, so
        // after a stop a new one is created. forceLoad starts the work.
        getLoaderManager().initLoader(1, null, qrLoaderCallbacks).forceLoad();

        FragmentActivity activity = getActivity();

        scheduleKeyRefresh();

        populateStoreSummary();

        // The banner and the bag button state follow the network at resume; later changes arrive
        // through the network events below.
        if (!AndroidUtils.hasActiveNetworkConnection(getContext())) {
            showNoNetworkBanner();
            bagFabView.setEnabled(false);
        } else {
            dismissNoNetworkBanner();
            bagFabView.setEnabled(true);
        }

        // Check key screen metrics and set up the toolbar for the fragment
        int displayWidth = AndroidUtils.getScreenWidth(activity);
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "KeyFragment");
        // A width of -1 is counted as a detection failure.
        metricEvent.addCounter("ScreenWidthDetectionFailure", displayWidth == -1 ? 1 : 0);
        metricsFactory.record(metricEvent);

        int headerTotalHeight;
        // Any width of 0 or less falls back to a fixed dimension. Otherwise the header scales with
        // the width; for example, 1080 px × 0.32038834951456313 ≈ 346.0, truncated to 346 px.
        if (displayWidth <= 0) {
            headerTotalHeight = (int) getResources().getDimension(R.dimen.toolbar_header_image_fallback_height);
        } else {
            // Scale the header height to the header image's aspect ratio
            headerTotalHeight = (int)(displayWidth*0.32038834951456313);
        }

        // The bag button is checked against feature, offers and error state before the toolbar
        // switches to the key header image at the computed height.
        refreshBagFabViewVisibility();
        setupToolbar(headerTotalHeight, View.VISIBLE, ContextCompat.getDrawable(getContext(), R.drawable.key_header));
    }

    /**
     * Back on top of the back stack. The key stayed resumed under the other screens, so the store
     * summary and the key are filled again here, as onResume fills them.
     */
    @Override
    public void onFragmentResume() {
        // Clears the key, spinner first, and starts a new load; the refresh cycle resumes after
        // that load paints.
        populateStoreSummary();
        resetAndRefreshKey();
    }

    @Override
    public void onPause() {
        // Stops listening, restores brightness, closes pending profilers and stops the refresh
        // scheduler so nothing runs while paused.
        super.onPause();
        keyRefreshIntervalStart = null;
        eventBus.unregister(this);
        // Made invisible without animation, so the next showNoNetworkBanner slides it in again.
        noNetworkBanner.setVisibility(View.INVISIBLE);
        bagFabView.dismissTooltip();

        FragmentActivity activity = getActivity();

        if (keyBrightnessEnabled) {
            screenManager.resetBrightness(activity);
            keyBrightnessEnabled = false;
        }

        // getAndSet both reads and clears the pending flag; only a load or refresh still pending
        // abandons its profiler.
        if (isKeyGenerationScheduled.getAndSet(false)) {
            if (keyRefreshProfiler != null) {
                keyRefreshProfiler.onAbandoned();
            }
        }
        // No result has arrived since onResume, so the launch profiler is closed as abandoned
        // rather than left open.
        if (!isInitialKeyLoadComplete.get()) {
            ctAtfKeyLoadPageProfiler.onAbandoned();
        }

        // Leave isKeyGenerationScheduled as false so no further key generation
        // is scheduled; onResume queues up new calls.
        safelyShutdownScheduler();
        // Re-arms the launch latency metric for the next resume.
        shouldSkipScannableKeyMetrics = false;
    }

    @Override
    public void onStop() {
        // Returns the toolbar to the standard action bar height and a plain background color, and
        // empties the key and store summary views.
        super.onStop();

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        float actionBarHeight = getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
        setupToolbar((int) actionBarHeight, View.GONE, ContextCompat.getDrawable(getContext(), R.color.app_bar_background));

        removeKeyFromDisplay();
        storeSummaryView.setNoStoreState();

        // Discards key loader 1 so the next onResume builds a new loader and profiler rather than
        // reusing this one.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * Shows the spinner, creates a fresh callback and task, starts a new profiler, and schedules
     * the task, then logs a clickstream metric.
     */
    @OnClick(R.id.bag_fab) void onBagFabClicked() {
        bagFabView.setIsLoading(true);
        bagFabView.dismissTooltip();

        final CancellableCallback<GetEligibleBagsOutput> callback = new GetBagsTaskCallback();
        final GetBagsAsyncTask task = new GetBagsAsyncTask(KeyFragment.this, bagManager, callback);

        // Created before the task is scheduled, so the callback always finds this tap's profiler.
        bagEligibilityProfiler = new PageLoadProfiler(metricsFactory, "GetEligibleBags");
        taskScheduler.schedule(task);

        clickstreamMetricsHelper.logClickstreamMetric(
                "BagFees",
                BagUsageInfo.getTapOnBagsUsageInfo(clickstreamMetricsHelper.getAppVersionMetric())
        );
    }

    private void setupToolbar(int totalHeight, int appBarDividerVisibility, Drawable appBarBackground) {
        FragmentActivity activity = getActivity();
        // Skips the work when the activity is no longer valid.
        if (!AndroidUtils.isActivityValid(activity)) {
            LOGGER.debug("Activity no longer valid when attempting to setup toolbar");
            return;
        }

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.app_bar);
        toolbar.setBackground(appBarBackground);

        // setupToolbar never uses appBarDividerVisibility; only the background and the height
        // change.
        setToolbarHeight(activity, totalHeight);
    }

    @Override
    public RichardActivity.NavigationMenuIconType getNavigationMenuIconType() {
        return RichardActivity.NavigationMenuIconType.DARK;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the menu item with id key while this fragment prepares the menu.
        menu.findItem(R.id.key).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The name stays invisible until the task returns. A null or empty name, or a failure, shows
     * the fallback greeting; a cancel leaves it hidden.
     */
    private void populateCustomerName() {
        customerNameTextView.setVisibility(View.INVISIBLE);
        CancellableCallback<String> callback = new CancellableCallback<String>() {
            @Override
            public void onCancel() {
                LOGGER.debug("Not setting customer name as fragment is no longer visible");
            }

            @Override
            public void onSuccess(String customerName) {
                setCustomerName(customerName);
            }

            @Override
            public void onException(Exception e) {
                LOGGER.error("Could not retrieve customer name");
                setCustomerName("");
                new ErrorReporter(getContext(), e, "CustomerName").report();
            }

            private void setCustomerName(String customerName) {
                LOGGER.debug("Setting customer name");
	            if (Strings.isNullOrEmpty(customerName)) {
		            customerNameTextView.setText(getString(R.string.fallback_hello_message));
	            } else {
                    customerNameTextView.setText(getString(R.string.hello_message, customerName));
	            }
                customerNameTextView.setVisibility(View.VISIBLE);
            }
        };

        CustomerNameAsyncTask task = new CustomerNameAsyncTask(this,
                authenticationManager, callback);
        RichardApplication.fromContext(getContext()).getTaskScheduler().schedule(task);
    }

    private void populateStoreSummary() {
        // With the feature on, the summary is filled and a tap opens the store map. With it off,
        // the summary view is removed from the layout. Called on resume, on return to the top of
        // the stack, and on reconnect.
        if (FeatureHelper.isStoreSummaryViewShownOnKey(featureManager)) {
            StoreSummaryNetworkHelper.populateStoreSummaryView(getContext(), storeSummaryView, storesCacheManager);

            storeSummaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreMapFragment fragment = StoreMapFragment.newInstance(RefMarkerConstants.KEY_STORE_SUMMARY, true);
                    navigateTo(fragment);
                }
            });
        } else {
            storeSummaryView.setVisibility(View.GONE);
        }
    }

    /**
     * Delivered on the main thread, which restartLoader requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForceKeyRefreshEvent(Events.ForceKeyRefreshEvent ignored) {
        LOGGER.debug("Refreshing key due to force key refresh event");
        resetAndRefreshKey();
    }

    /**
     * Only the latest early event is kept: a second event before the first load finishes replaces
     * the first. For example, events at t1 then t2 leave t2 deferred, and a key requested at t2
     * then causes no refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyCacheInvalidationEvent(Events.KeyCacheInvalidationEvent event) {
        // The event is not deferred once the initial key has loaded or when it carries no request timestamp.
        if (isInitialKeyLoadComplete.get() || event.requestTimestamp == null) {
            LOGGER.debug("Refreshing key due to key cache invalidation event");
            deferredKeyCacheInvalidationEvent = null;
            resetAndRefreshKey();
        } else {
            // Otherwise, we'll process the cache invalidation once the initial
            // key load finishes, refreshing unless the initial key's request
            // timestamp matches the event's.
            deferredKeyCacheInvalidationEvent = event;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConnectedEvent(Events.NetworkConnectedEvent networkConnectedEvent) {
        LOGGER.debug("Network connected event");
        dismissNoNetworkBanner();
        populateStoreSummary();
        bagFabView.setIsEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkDisconnectedEvent(Events.NetworkDisconnectedEvent networkDisconnectedEvent) {
        LOGGER.debug("Network disconnected event");
        showNoNetworkBanner();
        bagFabView.setIsEnabled(false);
    }

    /**
     * The scheduler stops first so a timer cannot fire during the reload. The display then shows
     * the spinner, and the loader restarts; the next successful paint arms a new cycle.
     */
    private void resetAndRefreshKey() {
        safelyShutdownScheduler();
        removeKeyFromDisplay();
        restartLoader();
    }

    private void removeKeyFromDisplay() {
        // INVISIBLE rather than GONE keeps the key's space in the layout, so nothing shifts while
        // the spinner shows.
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.INVISIBLE);
        enterMessaging.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        setKeyErrorVisible(false, false);
        welcomeMessageContainer.setVisibility(View.INVISIBLE);
        tripTimeContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * (false, false) is plain key mode; (false, true) shows the inline text without the error key
     * image; (true, true) shows both. The bag button is re-evaluated at the end because it depends
     * on whether the error key is visible.
     */
    private void setKeyErrorVisible(boolean isError, boolean isShowingTextMessage) {
        // Below density 2.0, for example 1.5, the key container is resized to fit either the error
        // key or the key.
        if (getResources().getDisplayMetrics().density < 2.0f) {
            setKeyContainerConstraintsForLowDpi(isError);
        }

        if(isError) {
            progressBar.setVisibility(View.GONE);
            enterMessaging.setVisibility(View.GONE);
        }
        // The error key is made INVISIBLE, not GONE, so the container keeps its size when it
        // hides.
        errorKey.setVisibility(isError ? View.VISIBLE : View.INVISIBLE);
        welcomeMessageContainer.setVisibility(isShowingTextMessage ? View.GONE : View.VISIBLE);
        tripTimeContainer.setVisibility(isShowingTextMessage ? View.GONE : View.VISIBLE);
        inlineErrorContainer.setVisibility(isShowingTextMessage ? View.VISIBLE : View.GONE);
        refreshBagFabViewVisibility();
    }

    private boolean isKeyErrorVisible() {
        return errorKey.getVisibility() == View.VISIBLE;
    }

    /** This makes the keyContainer view take up only the height of the content for low-res devices,
     * ie so the error key doesn't appear to fill the height of the key container when there isn't
     * enough room to see the whole thing. */
    private void setKeyContainerConstraintsForLowDpi(boolean isError) {
        // The existing params are changed and then set back on the view so the new size is laid
        // out; non-error mode restores the key's height and width.
        ViewGroup.LayoutParams layoutParams = keyContainer.getLayoutParams();

        if (isError) {
            layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.error_key_image_size);
            layoutParams.width = getResources().getDimensionPixelOffset(R.dimen.error_key_image_size);
        } else {
            layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.key_container_height);
            layoutParams.width = getResources().getDimensionPixelOffset(R.dimen.key_image_size);
        }

        keyContainer.setLayoutParams(layoutParams);
    }

    /**
     * Runs on loader id 2 after a fraud block, to turn the blocked instrument id into a readable
     * message.
     */
    private class PaymentInstrumentsLoaderCallbacks extends ExceptionHandlingAsyncTaskLoader
            .LoaderCallbacks<GetPaymentInstrumentsV2Output> {
        private final String blockedPaymentInstrumentId;

        public PaymentInstrumentsLoaderCallbacks(String blockedPaymentInstrumentId) {
            this.blockedPaymentInstrumentId = blockedPaymentInstrumentId;
        }

        @Override
        public Loader<AsyncTaskResult<GetPaymentInstrumentsV2Output>> onCreateLoader(int id, Bundle args) {
            LOGGER.debug("onCreateLoader {}", PaymentPreferenceLoader.class);
            return new PaymentPreferenceLoader(getContext(), fenceClient);
        }

        @Override
        protected void onLoadSuccess(Loader<AsyncTaskResult<GetPaymentInstrumentsV2Output>> loader, GetPaymentInstrumentsV2Output output) {
            LOGGER.debug("onLoadSuccess: {}", loader.getClass());

            String blockedFromExtremityId = "";

            // The first instrument whose id matches supplies the tail. With no match, or an empty
            // tail, TextUtils.isEmpty picks the fallback message.
            for (PaymentInstrument pi : output.getPaymentInstruments()) {
                if (pi.getId().equals(blockedPaymentInstrumentId)) {
                    blockedFromExtremityId = pi.getTail();
                    break;
                }
            }

            String errorMessage;
            if (TextUtils.isEmpty(blockedFromExtremityId)) {
                errorMessage = getString(R.string.entry_blocked_fallback_message);
            } else {
                errorMessage = getString(R.string.entry_blocked_message, blockedFromExtremityId);
            }
            // Only the text changes; onLoadSuccess already showed the inline panel with the action
            // hidden.
            showBlockedAtGateErrorMessage(errorMessage);

            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        protected void onLoadFailure(Loader<AsyncTaskResult<GetPaymentInstrumentsV2Output>> loader, Exception e) {
            LOGGER.error("Loader {} finished with error: {}", loader.getClass(), e);
            // A failed lookup still tells the customer entry is blocked, using the fallback
            // message.
            showBlockedAtGateErrorMessage(getString(R.string.entry_blocked_fallback_message));
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<AsyncTaskResult<GetPaymentInstrumentsV2Output>> loader) {
            LOGGER.debug("onLoaderReset: {}", loader);
        }
    }

    private void showBlockedAtGateErrorMessage(String message) {
        inlineErrorMessage.setText(message);
    }

    private void hideErrorAction() {
        // The action is cleared and made INVISIBLE, so it keeps its space, whereas
        // setupErrorKeyForReason uses GONE when it has no action.
        inlineErrorAction.setText("");
        inlineErrorAction.setOnClickListener(null);
        inlineErrorAction.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns false when the reason has no notification metadata, leaving the screen untouched.
     * Otherwise it records a KeyBlocked counter named by the metadata, shows the text with an
     * optional action, switches to error mode, and moves accessibility focus to the message.
     */
    private boolean setupErrorKeyForReason(String errorReason) {
        RiskAssessmentNotificationsUtil.NotificationMetadata notificationMetadata =
                RiskAssessmentNotificationsUtil.getNotificationMetadataForErrorReason(getActivity(), errorReason);
        if (notificationMetadata == null) {
            LOGGER.error("Failed to get message information for reason {}", errorReason);
            return false;
        }

        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "KeyBlocked");
        metricEvent.addCounter(notificationMetadata.getMetricNotificationType(), 1);
        metricsFactory.record(metricEvent);

        inlineErrorMessage.setText(notificationMetadata.getNotificationText());

        final View.OnClickListener listener = notificationMetadata.getOnClickListener();
        if (listener != null) {
            // The wrapper only forwards the click to the metadata's listener.
            View.OnClickListener wrappingDismissErrorKeyListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                }
            };

            inlineErrorAction.setText(notificationMetadata.getActionText());
            inlineErrorAction.setOnClickListener(wrappingDismissErrorKeyListener);
            inlineErrorAction.setVisibility(View.VISIBLE);
        } else {
            inlineErrorAction.setText("");
            inlineErrorAction.setOnClickListener(null);
            inlineErrorAction.setVisibility(View.GONE);
        }

        setKeyErrorVisible(true, true);

        // Built from the message just set, so the focused layout reads out the error text.
        keyOverallLayout.setContentDescription(getString(R.string.content_description_key_error_message, inlineErrorMessage.getText()));
        accessibilityHelper.forceAccessibilityFocus(keyOverallLayout);

        return true;
    }

    /**
     * Must run on the main thread. It sets the pending flag so scheduleKeyRefresh does not
     * schedule twice and onPause knows a load is in flight. restartLoader then discards any
     * existing loader 1 and creates a new one through onCreateLoader.
     */
    private void restartLoader() {
        StricterMode.expectMainThread();

        boolean wasScheduled = isKeyGenerationScheduled.getAndSet(true);
        LOGGER.debug("Restarting key generation loader while isKeyGenerationScheduled = {}", wasScheduled);
        getLoaderManager().restartLoader(1, null, qrLoaderCallbacks).forceLoad();
    }

    private void scheduleKeyRefresh() {
        LOGGER.debug("Scheduling refresh of Key");
        // When a load is still pending, this does nothing; that load's onLoadSuccess will call it
        // again. This is the path onResume takes.
        if (!isKeyGenerationScheduled.getAndSet(true)) {
            safelyShutdownScheduler();

            final Runnable refreshEntryKeyRunnable = new Runnable() {

                @Override
                public void run() {
                    // Skip the refresh once the hosting activity is no longer valid
                    if (!AndroidUtils.isActivityValid(getActivity())) {
                        LOGGER.debug("Activity is no longer valid, do not force refresh key");
                        return;
                    }
                    restartLoader();
                }
            };

            final Runnable scheduledTask = new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.runOnUiThread(refreshEntryKeyRunnable);
                }
            };

            // A single named thread runs the task 30 s after scheduling, then 30 s after each run
            // ends. The task only posts to the UI thread, because restartLoader asserts the main
            // thread.
            scheduler = Executors.newScheduledThreadPool(1,
                    new LoggingNamedThreadFactory(KeyFragment.class.getSimpleName(),
                            LOGGER));
            scheduler.scheduleWithFixedDelay(scheduledTask, REFRESH_QR_CODE_INTERVAL,
                    REFRESH_QR_CODE_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private void safelyShutdownScheduler() {
        // Does nothing when no scheduler exists or it is already shut down. shutdownNow interrupts
        // a running task, and the field is nulled so the next scheduleKeyRefresh builds a new one.
        if (scheduler != null && !scheduler.isShutdown()) {
            LOGGER.debug("Shutting down key refresh scheduler");
            scheduler.shutdownNow();
            scheduler = null;
            isKeyGenerationScheduled.set(false);
        }
    }

    private void showNoNetworkBanner() {
        // Animates only when not already visible, so repeated disconnect events do not slide it
        // again. Focus moves to the banner, and the summary leaves the accessibility order.
        if (noNetworkBanner.getVisibility() != View.VISIBLE) {
            LOGGER.debug("Displaying no network banner");
            AnimationUtil.slideDown(noNetworkBanner, getContext());
        }

        storeSummaryView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        accessibilityHelper.forceAccessibilityFocus(noNetworkBanner);
    }

    private void dismissNoNetworkBanner() {
        // Slides up only when visible, then returns the store summary to the accessibility order.
        if(noNetworkBanner.getVisibility() == View.VISIBLE) {
            LOGGER.debug("Dismissing no network banner");
            AnimationUtil.slideUp(noNetworkBanner, getContext());
        }

        storeSummaryView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShoppingSessionStartEvent(Events.ShoppingSessionStartEvent event) {
        LOGGER.debug(
                "ShoppingSessionStartEvent with startTime: {} and storeId: {}, enqueueing entry notification",
                event.sessionStartTimeMs, event.storeId);

        // A null start time never shows the tooltip. For example, a start at 100,000 ms seen at
        // 125,000 ms differs by 25,000 ms and shows it; seen at 131,000 ms, it differs by 31,000
        // ms and does not.
        final boolean withinTooltipTimeFrame = event.sessionStartTimeMs != null
                && Math.abs(System.currentTimeMillis() - event.sessionStartTimeMs) <= ALLOWED_TOOLTIP_VARIANCE_INTERVAL_MS;

        if (withinTooltipTimeFrame) {
            bagFabView.showTooltip(BAG_TOOLTIP_DURATION_MS);
        }
    }

    private void setToolbarHeight(FragmentActivity activity, int totalHeight) {
        // set the toolbar height
        LOGGER.debug("Setting toolbar height to {}", totalHeight);
        Toolbar toolBar = (Toolbar) activity.findViewById(R.id.app_bar);
        // The new params carry no layout rules and replace the toolbar's previous ones, giving it
        // full width and the requested height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                totalHeight);
        toolBar.setLayoutParams(layoutParams);
        // set the fragment holder margins
        FrameLayout fragmentContainer = (FrameLayout) activity.findViewById(R.id.fragment_holder);
        RelativeLayout.LayoutParams fragmentContainerLP = (RelativeLayout.LayoutParams) fragmentContainer
                .getLayoutParams();
        // The fragment holder's top margin equals the toolbar height, so content starts right
        // below it.
        fragmentContainerLP.setMargins(0, totalHeight, 0, 0);
        fragmentContainer.setLayoutParams(fragmentContainerLP);
    }

    /**
     * Shows the latest trip's duration under the key. Without a cached list, the text is hidden
     * and no metric is recorded. Otherwise the KeyTripTime metric is recorded in the finally
     * block, whichever branch returns.
     */
    private void populateLatestTripTime() {
        List<? extends DetailedShoppingTrip> cachedTripList = tripsCacheManager.getCachedTripList();
        if (cachedTripList == null) {
            tripTimeTextView.setVisibility(View.INVISIBLE);
            return;
        }

        // Set up metrics for this context
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "KeyTripTime");
        metricEvent.addCounter("CacheHasNoDisplayableTrips", 0);
        metricEvent.addCounter("InvalidTripTime", 0);

        try {
            // Try to find the first displayable trip
            final DetailedShoppingTrip displayableTrip = Iterables.find(
                    cachedTripList,
                    new Predicate<DetailedShoppingTrip>() {
                        @Override
                        public boolean apply(DetailedShoppingTrip trip) {
                            return !"CANCELLED".equals(trip.getState());
                        }
                    },
                    null
            );

            if (displayableTrip == null) {
                LOGGER.debug("Customer doesn't have any timable trips. Not displaying trip time.");
                metricEvent.addCounter("CacheHasNoDisplayableTrips", 1);
                tripTimeTextView.setVisibility(View.INVISIBLE);
                return;
            }

            Integer duration = displayableTrip.getDurationSeconds();
            // Checks run in order: zero-item trip hidden, not yet interactable shows pending,
            // missing duration hidden, duration of 0 or less hidden and counted as invalid,
            // otherwise the duration is shown.
            if (TripUtils.isZeroItemTrip(displayableTrip)) {
                LOGGER.error("Not displaying trip timer because the latest trip is a zero item trip.");
                tripTimeTextView.setVisibility(View.INVISIBLE);
            } else if (!TripUtils.isUserInteractable(displayableTrip)) {
                LOGGER.debug("Most recent trip is still pending trip time. Displaying 'pending' for trip time.");
                tripTimeTextView.setText(R.string.trip_time_pending);
                tripTimeTextView.setVisibility(View.VISIBLE);
            } else if (duration == null) {
                LOGGER.error("Not displaying trip timer because the trip duration was not present.");
                tripTimeTextView.setVisibility(View.INVISIBLE);
            } else if (duration <= 0) {
                LOGGER.error("Not displaying trip timer because of invalid trip duration ({}s)", duration);
                metricEvent.addCounter("InvalidTripTime", 1);
                tripTimeTextView.setVisibility(View.INVISIBLE);
            } else {
                // get short and long duration strings
                String shortDurationString = TripFormatUtils.getShortDurationString(duration);
                String longDurationString = TripFormatUtils.getAccessibilityDurationString(getActivity(), duration);

                // get base string
                String tripTimeTextViewBaseString = getString(R.string.trip_time_last_trip_format);

                // apply coloring to short duration string
                SpannableStringBuilder coloredDuration = new SpannableStringBuilder(shortDurationString);
                SpanUtils
                        .setSpan(coloredDuration, new ForegroundColorSpan(
                                ContextCompat.getColor(getContext(), R.color.key_trip_time)));

                // generate final short and accessible duration strings
                CharSequence shortString = TextUtils.expandTemplate(tripTimeTextViewBaseString,
                        coloredDuration);
                CharSequence longString = TextUtils.expandTemplate(tripTimeTextViewBaseString,
                        longDurationString);

                // apply to main trip time string
                tripTimeTextView.setText(shortString);

                // apply to content description
                tripTimeTextView.setContentDescription(longString);

                tripTimeTextView.setVisibility(View.VISIBLE);
            }
        } finally {
            // Runs on every path out of the try, including the early return for no displayable
            // trip.
            metricsFactory.record(metricEvent);
        }
    }

    /**
     * No thread mode is given, so EventBus delivers on the posting thread. Only fresh loads update
     * the trip time.
     */
    @Subscribe
    public void onTripsLoaded(Events.TripListDataLoaded event) {
        if (event.isFreshLoad) {
            populateLatestTripTime();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBagOfferAvailabilityEvent(Events.BagOfferAvailabilityEvent event) {
        refreshBagFabViewVisibility();
    }

    /**
     * Visible only when the feature is on, the bag manager has offers to show, and the error key
     * is hidden. If any of the three fails, the button is GONE.
     */
    private void refreshBagFabViewVisibility() {
        boolean isFeatureEnabled = FeatureHelper.isBagFABShownOnKey(featureManager);
        boolean shouldShowBagOffers = bagManager.shouldShowBagOffers();
        boolean isKeyErrorVisible = isKeyErrorVisible();

        boolean isVisible = isFeatureEnabled && shouldShowBagOffers && !isKeyErrorVisible;
        LOGGER.debug("Refreshing bagFabView: visible={} enabled={} should_show={} key_error={}",
                isVisible, isFeatureEnabled, shouldShowBagOffers, isKeyErrorVisible);
        bagFabView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getHeader() {
        return 0;
    }

    /**
     * One instance is made per tap; the retry from the error dialog reuses the same instance with
     * a new profiler.
     */
    private final class GetBagsTaskCallback implements CancellableCallback<GetEligibleBagsOutput> {
        @Override
        public void onCancel() {
            LOGGER.debug("Bag loading cancelled");
            if (bagEligibilityProfiler != null) {
                bagEligibilityProfiler.onAbandoned();
            }
            // The views may already be unbound when a cancel arrives, so the spinner is cleared
            // only while the fragment is valid.
            if (AndroidUtils.isFragmentValid(KeyFragment.this)) {
                bagFabView.setIsLoading(false);
            }
        }

        @Override
        public void onSuccess(GetEligibleBagsOutput result) {
            bagFabView.setIsLoading(false);
            // The sheet receives the bags, store and session along with the profiler's start time,
            // which dates from the tap or retry.
            BagSelectionBottomSheetDialogFragment
                    .newInstance(
                            result.getBags(),
                            result.getStoreId(),
                            result.getSessionId(),
                            bagEligibilityProfiler.getStartTime()
                    )
                    .show(KeyFragment.this.getFragmentManager(), BagSelectionBottomSheetDialogFragment.class.getSimpleName());
        }

        @Override
        public void onException(Exception error) {
            if (bagEligibilityProfiler != null) {
                bagEligibilityProfiler.onError(error);
            }
            bagFabView.setIsLoading(false);

            if (error instanceof NoValidTripException) {
                LOGGER.debug("Customer tried to add bags without an active trip. Showing bag education " +
                        "notification.");

                final InAppNotification.Message message = new InAppNotification.Message(R.string
                        .bags_fab_education_message, R.color.alt_base);
                new InAppNotification.Builder(getActivity(), R.color.bags_education_notification_background_color, message)
                        .withDuration(getResources().getInteger(R.integer.bag_notification_ms))
                        .showImmediatelyWithNoRegardForOthers();
            } else if (error instanceof BagsPurchaseNotSupportedException) {
                LOGGER.debug("Customer tried to add bags in an AOH store. Showing AOH notification.");

                // Record the AOH bags metric
                final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod",
                        "KeyFragment");
                metricEvent.addCounter("EligibleBagsAOHBags", 1);
                metricsFactory.record(metricEvent);

                final InAppNotification.Message message = new InAppNotification.Message(R.string
                        .bags_aoh_fallback_message, R.color.alt_base);
                new InAppNotification.Builder(getActivity(), R.color
                        .bags_education_notification_background_color, message)
                        .withDuration(getResources().getInteger(R.integer.bag_notification_ms))
                        .showImmediatelyWithNoRegardForOthers();
            } else if (error instanceof NonRetryableException) {
                LOGGER.error(
                        "Got a NonRetryableException while checking for bags. Showing bags are on us " +
                                "message.",
                        error);

                // A message containing the zero-valid-bags text selects the bag button's
                // background color and is not reported; any other NonRetryableException uses the
                // default notification color and is reported.
                final boolean isZeroValidBagCase = error.getMessage() != null && error.getMessage().contains(
                        "getEligibleBags: Error parsing bags, found zero valid bags");

                final InAppNotification.Message message = new InAppNotification.Message(R.string
                        .bags_error_fallback_message, R.color.alt_base);
                if (isZeroValidBagCase) {
                    new InAppNotification.Builder(getActivity(), R.color.bags_fab_background_color,
                            message)
                            .withDuration(getResources().getInteger(R.integer.bag_notification_ms))
                            .showImmediatelyWithNoRegardForOthers();
                } else {
                    new InAppNotification.Builder(getActivity(), R.color.inapp_notification_background,
                            message)
                            .withDuration(getResources().getInteger(R.integer.bag_notification_ms))
                            .showImmediatelyWithNoRegardForOthers();
                    new ErrorReporter(metricsFactory, error, "BagFees", true).report();
                }
            } else {
                Dialog errorDialogTemp = new ErrorBuilder(getActivity(), error).withFeature("BagFees")
                        .onRetry(new Runnable() {
                            @Override
                            public void run() {
                                StricterMode.expectMainThread();
                                // Retries reuse this callback with a new profiler, as a tap does.
                                bagFabView.setIsLoading(true);
                                final GetBagsAsyncTask task = new GetBagsAsyncTask(KeyFragment.this, bagManager, GetBagsTaskCallback.this);
                                bagEligibilityProfiler = new PageLoadProfiler(metricsFactory, "GetEligibleBags");
                                taskScheduler.schedule(task);
                            }
                        })
                        .build();
                // The dialog is stored in the shared errorDialog field, replacing any existing
                // one, so onStop dismisses it like a key error dialog.
                errorDialog = UiUtils.replaceDialog(errorDialog, errorDialogTemp);
            }
        }
    }
}
