/*
 * Runs a PIN check by launching PinActivity and waiting for its answer on the application's
 * EventBus. authenticate stores the caller's callback, registers this object on the bus and starts
 * the activity with this instance's request ID. onAuthenticationResult accepts only PIN results
 * that carry that same ID, records the outcome as a metric, unregisters, and then maps the outcome
 * onto the callback. Because the callback is set only in authenticate, that call must come before
 * any result can be handled.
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
import com.amazon.ihm.richard.authentication.pin.PinActivity;
import com.amazon.ihm.richard.util.AndroidUtils;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinAuthenticator implements Authenticator {
    private static final Logger LOGGER = LoggerFactory.getLogger(PinAuthenticator.class);

    /**
     * A random UUID unless a caller supplies one. It is sent to PinActivity as the "RequestId"
     * extra and checked against each result, so PIN results from other requests are ignored.
     */
    private final String requestId;

    private final boolean showVerifyMessage;

    /**
     * Not final: each authenticate call replaces it. It is assigned before this object registers
     * on the bus, so it is set whenever a result can arrive.
     */
    private AuthenticatorCallback callback;

    private final MetricsFactory metricsFactory;

    private final EventBus eventBus;

    public PinAuthenticator(final Context context) {
        this(context, UUID.randomUUID().toString(), false /* showVerifyMessage */);
    }

    public PinAuthenticator(final Context context, final boolean showVerifyMessage) {
        this(context, UUID.randomUUID().toString(), showVerifyMessage);
    }

    /**
     * Package-private so the request ID can be fixed, for example to match a known result. The
     * metrics factory and event bus both come from the application object found through the
     * context.
     */
    PinAuthenticator(final Context context, final String requestId, final boolean showVerifyMessage) {
        final RichardApplication richardApplication = RichardApplication.fromContext(context);
        this.metricsFactory = richardApplication.getMetricsFactory();
        this.requestId = requestId;
        this.showVerifyMessage = showVerifyMessage;
        this.eventBus = richardApplication.getEventBus();
    }

    @Override
    public void authenticate(final Activity activity, final AuthenticatorCallback callback, final boolean showStopShoppingOption) {
        StricterMode.expectMainThread();

        this.callback = callback;

        // Checking isRegistered first lets authenticate run again on the same instance without a
        // second registration. The lock keeps that check and the registration together as one
        // step.
        synchronized (this) {
            if (!this.eventBus.isRegistered(this)) {
                this.eventBus.register(this);
            }
        }

        LOGGER.debug("Request to authenticate via Pin.");
        final Intent pinIntent = new Intent(activity, PinActivity.class);
        pinIntent.setAction("com.amazon.ihm.richard.PinActivity.VerifyPin");

        final Bundle extras = new Bundle();
        extras.putString("RequestId", requestId);
        // The extra is added only when it is true, so PinActivity sees no "showMessage" key at all
        // in the default case.
        if (showVerifyMessage) {
            extras.putBoolean("showMessage", true);
        }
        pinIntent.putExtras(extras);

        activity.startActivity(pinIntent);
    }

    @Override
    public void cleanup() {
        synchronized (this) {
            if (this.eventBus.isRegistered(this)) {
                this.eventBus.unregister(this);
            }
        }
    }

    @Subscribe
    public void onAuthenticationResult(final Events.AuthenticationResult authenticationResult) {
        if (AuthenticationMethod.PIN != authenticationResult.authenticationMethod) {
            LOGGER.debug("PinAuthenticator ignoring authentication result for {}: {}", authenticationResult.authenticationMethod, authenticationResult.outcome);
            return;
        }

        // A PIN result for another request leaves this authenticator registered, and it keeps
        // waiting for its own result.
        if (!authenticationResult.requestId.equals(this.requestId)) {
            LOGGER.debug("PinAuthenticator ignoring authentication result for different request ID.", authenticationResult.authenticationMethod, authenticationResult.outcome);
            return;
        }

        // Record pin authentication outcome metric
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "PinAuth");
        metricEvent.addString("AuthOutcome", authenticationResult.outcome.name());
        LOGGER.debug("Pin authentication completed: {}", authenticationResult.outcome);
        metricsFactory.record(metricEvent);

        // Unregistering before the callback runs means no later result reaches this object, even
        // if the callback starts further work.
        cleanup();
        switch (authenticationResult.outcome) {
            case SUCCESS:
                LOGGER.debug("Passing on PIN authentication result to central auth manager: SUCCESS");
                callback.onSuccess();
                break;
            case FAILURE:
                LOGGER.debug("Passing on PIN authentication result to central auth manager: FAILURE");
                callback.onFailure(authenticationResult.reason);
                break;
            case CANCELLED:
                LOGGER.debug("Passing on PIN authentication result to central auth manager: CANCELLED");
                callback.onCancel();
                break;
            // Any outcome not handled above is flagged through dCheck and then reported to the
            // caller as a cancellation.
            default:
                AndroidUtils.dCheck(LOGGER, "Unknown authentication result outcome: {}", authenticationResult.outcome);
                callback.onCancel();
        }
    }
}
