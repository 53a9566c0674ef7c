/*
 * Starts fingerprint authentication by launching FingerprintActivity with this instance's request
 * ID, then delivers the outcome to an AuthenticatorCallback. authenticate stores the callback,
 * registers on the EventBus and starts the activity. onAuthenticationResult then keeps only
 * FINGERPRINT results with the same request ID, records a metric, unregisters through cleanup and
 * calls one callback method. The request ID is fixed per instance, so repeated authenticate calls
 * share it.
 */
package com.amazon.ihm.richard.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.common.base.Preconditions;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles authenticating the customer through fingerprint.
 */
public class FingerprintAuthenticator implements Authenticator {

    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintAuthenticator.class);

    private AuthenticatorCallback callback;

    // Identifies the request being fulfilled by this authenticator.
    private final String requestId;

    private final MetricsFactory metricsFactory;

    private final EventBus eventBus;

    /**
     * Constructor.
     */
    public FingerprintAuthenticator(Context context) {
        this(RichardApplication.fromContext(context));
    }

    private FingerprintAuthenticator(RichardApplication richardApp) {
        // Each instance gets one random request ID for its whole lifetime.
        this(richardApp.getMetricsFactory(), richardApp.getEventBus(), UUID.randomUUID().toString());
    }

    /* package */ FingerprintAuthenticator(
            final MetricsFactory metricsFactory,
            final EventBus eventBus,
            final String requestId) {
        // Only the metrics factory is null-checked here.
        this.metricsFactory = Preconditions.checkNotNull(metricsFactory);
        this.requestId = requestId;
        this.eventBus = eventBus;
    }

    //-----------------------------------------------------------------------------

    @Override
    public void authenticate(
            final Activity activity,
            final AuthenticatorCallback authenticatorCallback,
            boolean displayEnabledAuthText) {
        // Enforces the interface's main-thread rule before any state changes.
        StricterMode.expectMainThread();

        // Replaces any earlier callback, so a result arriving later goes to this one.
        this.callback = authenticatorCallback;
        synchronized (this) {
            // The check avoids a second registration, which EventBus rejects with an exception,
            // when authenticate is called again before a result arrives.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }

        LOGGER.debug("Request to authenticate via Fingerprint.");

        // Setup the intent and put the caller's ID in.
        Intent authIntent = new Intent(activity, FingerprintActivity.class);

        // Encode our per-authenticator request Id into the intent extras so we can validate it when the asynchronous
        // request completes.
        Bundle authBundle = new Bundle();
        // The key must equal the one FingerprintActivity reads; otherwise that activity falls back
        // to a random ID that this instance will not match.
        authBundle.putString("RequestId", requestId);
        authIntent.putExtras(authBundle);

        activity.startActivity(authIntent);
    }

    @Subscribe
    public void onAuthenticationResult(Events.AuthenticationResult authenticationResult) {

        // Every registered subscriber sees each result, so results from other authentication
        // methods are dropped first.
        if (AuthenticationMethod.FINGERPRINT != authenticationResult.authenticationMethod) {
            LOGGER.debug("FingerprintAuthenticator ignoring authentication result for {}: {}",
                    authenticationResult.authenticationMethod, authenticationResult.outcome);
            return;
        }

        // This authentication result doesn't match the request ID we generated.
        if (!authenticationResult.requestId.equals(requestId)) {
            LOGGER.debug("FingerprintAuthenticator ignoring authentication result for different request ID.",
                    authenticationResult.authenticationMethod,
                    authenticationResult.outcome);
            return;
        }

        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "FingerprintAuth");
        metricEvent.addString("AuthOutcome", authenticationResult.outcome.name());

        LOGGER.debug("Fingerprint authentication completed: {}", authenticationResult.outcome);
        // Seeded with 0 so every recorded event has this counter; only the FAILURE branch sets it
        // to 1.
        metricEvent.addCounter("FingerprintAuthFailure", 0);
        try {
            // Unregisters before invoking the callback, so any further result is ignored until
            // authenticate registers again.
            this.cleanup();

            switch (authenticationResult.outcome) {
                case SUCCESS:
                    LOGGER.debug("Passing on FINGERPRINT authentication result to central auth manager: SUCCESS");
                    callback.onSuccess();
                    break;
                case FAILURE:
                    LOGGER.debug("Passing on FINGERPRINT authentication result to central auth manager: FAILURE",
                            authenticationResult.reason);
                    metricEvent.addCounter("FingerprintAuthFailure", 1);
                    MetricsHelper.annotate(metricEvent, authenticationResult.reason);
                    callback.onFailure(authenticationResult.reason);
                    break;
                case CANCELLED:
                    LOGGER.debug("Passing on FINGERPRINT authentication result to central auth manager: CANCELLED");
                    callback.onCancel();
                    break;
                // Any outcome outside the three known ones is passed on as a cancel.
                default:
                    AndroidUtils.dCheck(LOGGER, "Unknown authentication result outcome: {}", authenticationResult.outcome);
                    callback.onCancel();
                    break;
            }
        } finally {
            // The finally block records the metric even when a callback throws.
            metricsFactory.record(metricEvent);
        }
    }

    /**
     * Locks the same monitor as authenticate so the two registration checks do not interleave;
     * calling this while not registered does nothing.
     */
    @Override public void cleanup() {
        synchronized (this) {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }
    }
}
