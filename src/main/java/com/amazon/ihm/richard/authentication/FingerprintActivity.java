/*
 * Runs one fingerprint scan on screen and reports its outcome on the application EventBus as an
 * AuthenticationResult tagged FINGERPRINT, carrying the request ID taken from the launching
 * intent. onCreate binds the views, sets up a page-load metric and runs the intent. That step
 * either fails at once when fingerprint is not allowed or not set up, or starts a
 * FingerprintHandler. The handler's system callbacks update the message text and counters and lead
 * to signalSuccess or signalFailure, while the back key leads to signalCancelled. Each of these
 * three posts one result and finishes the activity.
 */
package com.amazon.ihm.richard.authentication;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v7.app.AppCompatActivity;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ButtonWithFont;
import com.amazon.ihm.richard.util.TextViewWithFont;

import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity for handling fingerprint authentication.
 */
@TargetApi(23)
public class FingerprintActivity extends AppCompatActivity implements InsecureActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintActivity.class);

    private EventBus eventBus;
    private MetricsFactory metricsFactory;
    private PageLoadProfiler pageLoadProfiler;
    private FingerprintHandler fingerprintHandler;

    /** The ID of the request that we're satisfying when this fingerprint operation completes. */
    private String requestId;

    @Bind(R.id.fingerprint_cancel_button)
    ButtonWithFont cancelButton;

    @Bind(R.id.fingerprint_message)
    TextViewWithFont message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call superclass implementation
        LOGGER.debug("onCreate()");
        super.onCreate(savedInstanceState);

        // Initialize views
        setContentView(R.layout.auth_fingerprint);
        ButterKnife.bind(this);

        RichardApplication application = RichardApplication.fromContext(this);
        eventBus = application.getEventBus();
        metricsFactory = application.getMetricsFactory();
        // The profiler's metric event collects the scan counters below and is closed by onSuccess,
        // onError or onAbandoned in the signal methods.
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, "FingerprintActivity");
        // Each counter is seeded with 0 so the event carries all three keys even when the matching
        // callback never fires.
        pageLoadProfiler.getMetricEvent().addCounter("FingerprintScanSuccess", 0);
        pageLoadProfiler.getMetricEvent().addCounter("FingerprintScanFailure", 0);
        pageLoadProfiler.getMetricEvent().addCounter("FingerprintHelp", 0);
        // Must come after the binding and field setup above, because runIntent can signal failure
        // at once, which uses eventBus, pageLoadProfiler and the views.
        runIntent(getIntent());
    }

    private void runIntent(final Intent intent) {

        // Initialize the request ID/unique identification key.
        // We shouldn't be invoked without a request ID.
        if (intent == null) {
            LOGGER.debug("No intent available when setting up Fingerprint activity.");
            // A random ID still lets a result be posted and the activity finish, but it will not
            // equal the ID of any FingerprintAuthenticator waiting for a result.
            requestId = UUID.randomUUID().toString();
            AndroidUtils.dCheck(LOGGER, "No intent provided for Fingerprint activity. Unknown request ID. Generated: {}", requestId);
        } else {
            Bundle bundle = intent.getExtras();
            // A bundle without the key is handled like a missing intent; the key must match the
            // one FingerprintAuthenticator writes.
            if (bundle == null || !bundle.containsKey("RequestId")) {
                requestId = UUID.randomUUID().toString();
                AndroidUtils.dCheck(LOGGER, "No extras provided with Fingerprint intent. Unknown request ID. Generated: {}", requestId);
            } else {
                requestId = bundle.getString("RequestId");
            }
        }

        // Require that fingerprint capture is set up, and start scanning if it is.
        // If it's not set up, just return failure.
        FingerprintManagerInterface fingerprintManager = RichardApplication.fromContext(this).getFingerprintManager();
        boolean fingerprintAllowed = fingerprintManager.isFingerprintAllowed();
        boolean fingerprintSetup = fingerprintManager.isFingerprintSetup();
        // Both checks must pass; if either is false, a FAILURE with code 0 is posted and the
        // activity finishes before any scan starts.
        if (!fingerprintAllowed || !fingerprintSetup) {
            LOGGER.debug("Fingerprint is not set up. Sending failure. {} {}", fingerprintAllowed, fingerprintSetup);
            signalFailure("Fingerprint not setup.", 0);
        } else {
            // Stops a scan left by an earlier handler before replacing it, since each handler owns
            // its own cancellation signal.
            if (fingerprintHandler != null) {
                fingerprintHandler.stopScanning();
            }
            fingerprintHandler = new FingerprintHandler();
            fingerprintManager.authenticateFingerprint(fingerprintHandler);
        }
    }

    /**
     * Cancels any running scan when the activity goes away, then clears the bound view fields.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (fingerprintHandler != null) {
            fingerprintHandler.stopScanning();
        }
        ButterKnife.unbind(this);
    }

    /**
     * Does not call the superclass, because signalCancelled finishes the activity itself after
     * posting CANCELLED.
     */
    @Override
    public void onBackPressed() {
        signalCancelled();
    }

    @OnClick(R.id.fingerprint_cancel_button)
    void onCancelClick() {
        // This should never be reachable.
        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.error("Invalid activity reference in fingerprint auth cancel button handler.");
            return;
        }
        // The cancel button reports FAILURE with code 0, unlike the back key, which reports
        // CANCELLED.
        signalFailure("Pressed cancel", 0);
    }

    private void signalCancelled() {
        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.debug("Not sending cancel signal since activity reference is invalid.");
            return;
        }
        LOGGER.debug("Sending fingerprint auth cancel.");
        // Marks the profiler abandoned before posting, so this outcome is closed neither as
        // success nor as error.
        pageLoadProfiler.onAbandoned();
        eventBus.post(new Events.AuthenticationResult(
                AuthenticationMethod.FINGERPRINT,
                Events.AuthenticationResult.AuthenticationOutcome.CANCELLED,
                requestId));
        // Cancels the scan after posting so no further handler callback follows the result.
        if (fingerprintHandler != null) {
            fingerprintHandler.stopScanning();
        }
        finish();
    }

    private void signalSuccess() {
        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.debug("Not sending success signal since activity reference is invalid.");
            return;
        }
        LOGGER.debug("Sending fingerprint auth success.");
        pageLoadProfiler.onSuccess();
        eventBus.post(new Events.AuthenticationResult(
                AuthenticationMethod.FINGERPRINT,
                Events.AuthenticationResult.AuthenticationOutcome.SUCCESS,
                requestId));
        finish();
    }

    private void signalFailure(final CharSequence errString, final int errCode) {
        if (!AndroidUtils.isActivityValid(this)) {
            LOGGER.debug("Not sending failure signal since activity reference is invalid.");
            return;
        }
        LOGGER.debug("Sending fingerprint auth failure with message {} and code {}.", errString, errCode);
        // For example, the cancel button produces "Fingerprint failure: Pressed cancel (code =
        // 0)"; Locale.US keeps the number formatting fixed.
        String errMessage = String.format(Locale.US, "Fingerprint failure: %s (code = %d)", errString, errCode);
        // The exception only carries the message: it is handed to the profiler and placed in the
        // result, never thrown.
        RuntimeException ex = new RuntimeException(errMessage);
        pageLoadProfiler.onError(ex);
        eventBus.post(new Events.AuthenticationResult(
                AuthenticationMethod.FINGERPRINT,
                Events.AuthenticationResult.AuthenticationOutcome.FAILURE,
                requestId,
                ex));
        if (fingerprintHandler != null) {
            fingerprintHandler.stopScanning();
        }
        finish();
    }

    /**
     * Receives the system's scan callbacks; each one first checks that the activity is still valid
     * and otherwise only logs.
     */
    public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

        /**
         * There is one signal per handler, and once cancelled it stays cancelled, so a new scan
         * needs a new handler, as runIntent creates.
         */
        private CancellationSignal cancellationSignal = new CancellationSignal();

        public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
            LOGGER.debug("Starting fingerprint authentication.");
            try {
                manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            } catch (SecurityException ex) {
                signalFailure("Fingerprint permission was denied", 0);
            }
        }

        public void stopScanning() {
            // The check means repeated calls from the signal methods and onDestroy cancel only
            // once.
            if (!cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
        }

        @Override
        public void onAuthenticationError(final int errorCode, final CharSequence errString) {
            if (!AndroidUtils.isActivityValid(FingerprintActivity.this)) {
                LOGGER.error("Invalid activity reference in fingerprint onAuthenticationError: {}", errString);
                return;
            }
            LOGGER.debug("Fingerprint authentication error; signalling failure: {}", errString);
            // Lockout first notifies the central authentication manager and then still reaches
            // signalFailure with the lockout code, while a cancelled error returns without posting
            // anything.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                RichardApplication.fromContext(FingerprintActivity.this).getCentralAuthenticationManager()
                        .handleFingerprintLockout();
            } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                // A cancelled scan is not reported as a failure.
                return;
            }
            // Every other error code, including lockout, ends the activity with FAILURE carrying
            // the system's message and code.
            signalFailure(errString, errorCode);
        }

        @Override
        public void onAuthenticationHelp(final int helpCode, final CharSequence helpString) {
            if (!AndroidUtils.isActivityValid(FingerprintActivity.this)) {
                LOGGER.error("Invalid activity reference in fingerprint onAuthenticationHelp: {}", helpString);
                return;
            }

            LOGGER.debug("Fingerprint authentication help: {}", helpString);
            // Help text is shown and counted but does not end the scan; the activity waits for a
            // further callback.
            message.setText(helpString);
            pageLoadProfiler.getMetricEvent().addCounter("FingerprintHelp", 1);
        }

        @Override
        public void onAuthenticationFailed() {
            if (!AndroidUtils.isActivityValid(FingerprintActivity.this)) {
                LOGGER.error("Invalid activity reference in fingerprint onAuthenticationFailed.");
                return;
            }

            LOGGER.debug("Fingerprint authentication failed.");
            // A rejected finger only prompts a retry and sets the failure counter; the scan goes
            // on and no result is posted.
            message.setText(R.string.please_retry);
            pageLoadProfiler.getMetricEvent().addCounter("FingerprintScanFailure", 1);
        }

        @Override
        public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
            if (!AndroidUtils.isActivityValid(FingerprintActivity.this)) {
                LOGGER.error("Invalid activity reference in fingerprint onAuthenticationSucceeded: {}", result);
                return;
            }

            LOGGER.debug("Fingerprint authentication success.");
            // Counted before signalSuccess so the counter is in the event before the profiler is
            // closed.
            pageLoadProfiler.getMetricEvent().addCounter("FingerprintScanSuccess", 1);
            signalSuccess();
        }
    }
}
