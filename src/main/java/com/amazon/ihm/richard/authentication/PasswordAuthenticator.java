/*
 * Runs a password reauthentication through the authentication manager's async reauthenticate call.
 * The outcome is turned into an AuthenticationResult event on the event bus, followed by a
 * matching AuthenticatorCallback call. authenticate must run on the main thread, and the isRunning
 * flag turns a second call into a no-op while a result is still pending. Each attempt gets a fresh
 * request ID, which is copied into every event it posts so listeners can match results to
 * attempts. One AuthPortalReauth metric event per attempt is recorded in the finally block of
 * whichever MAP callback fires. Errors are sorted, in order, into user cancel, web view SSL
 * failure, network failure and any other failure.
 */
package com.amazon.ihm.richard.authentication;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.NetworkException;
import com.amazon.ihm.richard.util.WebviewSslException;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps password authentication.
 */
public class PasswordAuthenticator implements Authenticator {
    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordAuthenticator.class);
    private final MetricsFactory metricsFactory;
    private final AuthenticationManager amazonAuthenticationManager;
    private final EventBus eventBus;
    /**
     * Set just before the async call and cleared first thing in both MAP callbacks. Nothing else
     * guards against overlapping attempts.
     */
    private boolean isRunning;
    /**
     * Set in the constructor and replaced on each attempt. Each attempt captures its own copy, so
     * a newer ID never leaks into an older attempt's events.
     */
    private String requestId;

    public PasswordAuthenticator(final Context context) {
        final RichardApplication richardApplication = RichardApplication.fromContext(context);
        metricsFactory = richardApplication.getMetricsFactory();
        amazonAuthenticationManager = richardApplication.getAuthenticationManager();
        eventBus = richardApplication.getEventBus();
        requestId = UUID.randomUUID().toString();
    }

    /**
     * Holds nothing to release. A pending reauthentication is not cancelled here.
     */
    @Override
    public void cleanup() {
        // no-op
    }

    @Override
    public void authenticate(final Activity activity, final AuthenticatorCallback callback, final boolean isCriticalSession) {
        StricterMode.expectMainThread();
        // A repeated call returns without invoking the callback. The caller only hears from the
        // first, still pending attempt.
        if (isRunning) {
                LOGGER.debug("Ignoring authenticate call because we're already "
                        + "waiting for a result from MAP.");
            return;
        }

        // Pre-fetching this result so that we can annotate metrics synchronously later.
        final boolean webviewVersionHasCertIssue = AndroidUtils.doesSystemWebviewHasCertIssue(activity);

        // onError posts its results through this main-looper handler, while onSuccess uses
        // activity.runOnUiThread. Either way, events and callbacks run on the UI thread.
        final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
        final MetricEvent reauthMetric =
                metricsFactory.createMetricEvent("IhmRichard-prod",
                        "AuthPortalReauth");
        reauthMetric.startTimer("DwellTime");
        // All error counters start at 0 so that every recorded event carries them. onError adds 1
        // only for the categories that apply.
        reauthMetric.addCounter("Error", 0);
        reauthMetric.addCounter("NetworkError", 0);
        reauthMetric.addCounter("SslError", 0);
        reauthMetric.addCounter("ChromeWebViewHasCertIssue", 0);

        requestId = UUID.randomUUID().toString();
        // The inner callbacks use this final copy because the requestId field may be replaced by a
        // later attempt.
        final String attemptRequestId = requestId;
        LOGGER.debug("Request to authenticate via Password with request ID {}", requestId);

        isRunning = true;
        amazonAuthenticationManager.reauthenticateAsync(activity, new Callback() {
            @Override
            public void onSuccess(final Bundle callbackResult) {
                isRunning = false;

                LOGGER.debug("Passing on PASSWORD authentication result to central auth "
                        + "manager: SUCCESS");
                try {
                    // DwellTime is stopped only on success. onError removes the timer instead, so
                    // only successful attempts report a dwell time.
                    reauthMetric.stopTimer("DwellTime");
                    // The event is posted before callback.onSuccess, so event-bus listeners see
                    // the result first.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            eventBus.post(new Events.AuthenticationResult(AuthenticationMethod.PASSWORD,
                                    Events.AuthenticationResult.AuthenticationOutcome.SUCCESS, attemptRequestId));
                            callback.onSuccess();
                        }
                    });
                } finally {
                    // Recording sits in finally so the metric is kept even if scheduling the UI
                    // work throws.
                    metricsFactory.record(reauthMetric);
                }
            }

            @Override
            public void onError(final Bundle callbackResult) {
                isRunning = false;
                reauthMetric.removeTimer("DwellTime");
                reauthMetric.addCounter("Error", 1);

                try {
                    // Bundle.getInt returns 0 for a missing key, so an absent code reads as 0 here
                    // and in the metric strings.
                    final int mapAmErrorCode = callbackResult
                        .getInt("com.amazon.dcp.sso.ErrorCode");
                    final int accountManagerErrorCode = callbackResult
                        .getInt(AccountManager.KEY_ERROR_CODE);
                    reauthMetric.addString("MAPAccountManagerErrorCode", Integer.toString(mapAmErrorCode));
                    reauthMetric.addString("AccountManagerErrorCode", Integer.toString(accountManagerErrorCode));

                    LOGGER.error("Auth portal error {} with message {}", mapAmErrorCode,
                        callbackResult.getString("com.amazon.dcp.sso.ErrorMessage"));

                    // Only REGISTER_FAILED combined with ERROR_CODE_CANCELED counts as a user
                    // cancel. REGISTER_FAILED with any other account manager code falls through to
                    // the checks below.
                    if (mapAmErrorCode == MAPAccountManager.RegistrationError.REGISTER_FAILED.value()
                            && accountManagerErrorCode == AccountManager.ERROR_CODE_CANCELED) {
                        // The user can click back before entering their credentials, which
                        // produces this error combination.
                        LOGGER.debug("User canceled authentication before entering credentials "
                                + "due to bundle {}", callbackResult);
                        LOGGER.debug("Passing on PASSWORD authentication result to central auth "
                                + "manager: CANCELLED due to ERROR_CODE_CANCELED from MAP");
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // This behaves exactly like a back button press, so the callback
                                // gets a cancel response rather than a failure response.
                                eventBus.post(new Events.AuthenticationResult(AuthenticationMethod.PASSWORD,
                                        Events.AuthenticationResult.AuthenticationOutcome.CANCELLED, attemptRequestId));
                                // A cancel reaches the callback as onCancel, not onFailure, so
                                // callers can treat it like a back press rather than an error.
                                callback.onCancel();
                            }
                        });
                        return;
                    }

                    // The default of -1 means a missing key skips this branch. Any code of 0 or
                    // above, including 0, is treated as an SSL failure.
                    if (callbackResult.getInt("com.amazon.identity.WebViewSSLErrorCode", -1) >= 0) {
                        reauthMetric.addCounter("SslError", 1);
                        if (webviewVersionHasCertIssue) {
                            reauthMetric.addCounter("ChromeWebViewHasCertIssue", 1);
                        }
                        // A WebviewSslException is the type that HandleReauthErrorActivity checks
                        // for when choosing its SSL dialog.
                        final Exception reason = new WebviewSslException();
                        MetricsHelper.annotate(reauthMetric, reason);
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LOGGER.debug("Passing on PASSWORD authentication result to central auth "
                                        + "manager: FAILED due to WEBVIEW_SSL_ERROR from MAP", reason);
                                eventBus.post(new Events.AuthenticationResult(AuthenticationMethod.PASSWORD,
                                        Events.AuthenticationResult.AuthenticationOutcome.FAILURE,
                                        attemptRequestId,
                                        reason));
                                callback.onFailure(reason);
                            }
                        });
                        // The return skips the network and generic handling below. The finally
                        // block still records the metric.
                        return;
                    }

                    // Only NETWORK_FAILURE maps to NetworkException. Every other remaining code
                    // becomes a generic RuntimeException, and the MAP code appears only in the log
                    // and metric strings.
                    final boolean isNetworkError =
                            (mapAmErrorCode == MAPAccountManager.RegistrationError.NETWORK_FAILURE.value());
                    final Exception reason;
                    if (isNetworkError) {
                        reason = new NetworkException();
                    } else {
                        reason = new RuntimeException("Failure to open authentication portal");
                    }
                    if (isNetworkError) {
                        reauthMetric.addCounter("NetworkError", 1);
                    }
                    // The chosen exception is annotated onto the metric before posting, so the
                    // recorded event describes the same failure the callback receives.
                    MetricsHelper.annotate(reauthMetric, reason);
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LOGGER.debug("Passing on PASSWORD authentication result to central auth "
                                    + "manager: FAILED due to error {} from MAP", mapAmErrorCode, reason);
                            eventBus.post(new Events.AuthenticationResult(AuthenticationMethod.PASSWORD,
                                    Events.AuthenticationResult.AuthenticationOutcome.FAILURE,
                                    attemptRequestId,
                                    reason));
                            callback.onFailure(reason);
                        }
                    });
                } finally {
                    // The cancel and SSL branches return from inside the try, so this finally
                    // block records the metric for every error path.
                    metricsFactory.record(reauthMetric);
                }
            }
        });
    }
}
