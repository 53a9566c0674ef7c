/*
 * Looks up the signed-in account's directed ID in the background and returns it only when it
 * passes two gates; otherwise it returns null. The first gate requires the account to match any
 * expected account that is set. The second, applied only when respectSsoState is true, requires an
 * SSO mode to have been selected. Each run builds one AuthManager metric event and records it in a
 * finally block, so it is recorded on every return and on every exception.
 */
package com.amazon.ihm.richard.authentication;

import android.content.Context;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to determine whether the current active customer is logged in, and if so, whether the account
 * is the expected one.
 */
public class GetLoggedInCustomerDirectedIdTask extends ExceptionHandlingAsyncTask<Void, Void, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(GetLoggedInCustomerDirectedIdTask.class);
    private final RichardApplication context;
    private final AuthenticationManager authenticationManager;
    /**
     * When true, a matching account is still reported as null until the user has selected an SSO
     * mode.
     */
    private final boolean respectSsoState;

    /**
     * When respect SSO state is true, this will return the DIRECTED_ID only if user has selected their SSO mode.
     */
    public GetLoggedInCustomerDirectedIdTask(final Context context, final boolean respectSsoState,
                                             final CancellableCallback callback,
                                             final AuthenticationManager authenticationManager) {
        super(callback);
        this.context = RichardApplication.fromContext(context);
        this.respectSsoState = respectSsoState;
        this.authenticationManager = authenticationManager;
    }

    @Override
    protected String doInBackgroundInternal(final Void... params) throws Exception {
        final MetricsFactory metricsFactory = RichardApplication.fromContext(context).getMetricsFactory();
        final MetricEvent metricEvent = metricsFactory.createMetricEvent(
                "IhmRichard-prod", "AuthManager");
        try {
            // Both counters start at 0 so that every recorded event carries them. Only the branch
            // that rejects the account adds a 1.
            metricEvent.addCounter("DirectedIdMismatch", 0);
            metricEvent.addCounter("DirectedIdSuppressed", 0);
            final String directedId = authenticationManager.getAccount();
            // The receiver is registered after the current account is read, and before the
            // expected account is compared with it.
            authenticationManager.registerAccountChangeReceiverIfNeeded();
            final String expectedDirectedId = authenticationManager.getExpectedAccount();
            // A null or empty expected ID means no expectation, so any account, including null,
            // passes this gate. For example, expected "A" and actual "B" returns null with
            // DirectedIdMismatch 1, while expected null and actual "B" moves on to the SSO check.
            if (!Strings.isNullOrEmpty(expectedDirectedId)
                && !Objects.equal(expectedDirectedId, directedId)) {
                LOGGER.debug("Customer account doesn't match expected state; 'not logged in'.");
                metricEvent.addCounter("DirectedIdMismatch", 1);
                // The expected account is intentionally left unchanged here.
                return null;
            } else if (respectSsoState && !authenticationManager.isSsoModeSelected()) {
                LOGGER.debug("User hasn't selected their SSO mode; returned logged out state for now.");
                metricEvent.addCounter("DirectedIdSuppressed", 1);
                return null;
            }
            // This counter is added only on the path that returns an ID. It is 1 when an account
            // exists and 0 when no one is logged in.
            metricEvent.addCounter("DirectedIdAvailable", directedId != null ? 1 : 0);
            return directedId;
        } catch (Exception e) {
            // The exception is annotated onto the metric and rethrown so the superclass can handle
            // it. The finally block still records the event.
            MetricsHelper.annotate(metricEvent, e);
            throw e;
        } finally {
            metricsFactory.record(metricEvent);
        }
    }
}
