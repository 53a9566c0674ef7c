/*
 * Sits in a chain of metrics factories and intercepts clickstream events, passing every other
 * event straight to the delegate. Each of the three record overloads hands a clickstream event to
 * a background executor. The executor marks the event non-anonymous and fills its session and
 * customer IDs from the authentication manager. It then records the event on the delegate with
 * normal priority on the non-anonymous channel.
 */
package com.amazon.ihm.richard.metrics;

import android.os.StrictMode;

import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.Priority;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.authentication.AuthenticationManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory checks if it receives clickstream metrics event and if it does it fills missing
 * non-anonymous fields before delegating them to another factory.
 *
 */
public class ClickstreamHandlingMetricsFactory extends DelegatingMetricsFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClickstreamHandlingMetricsFactory.class);

    private final RichardApplication richardApplication;
    private final Executor executor;

    /**
     * Instance created with default {@link Executor}
     *
     * @param richardApplication to get session ID and directed ID when needed
     * @param delegate metric factory
     */
    public ClickstreamHandlingMetricsFactory(RichardApplication richardApplication, MetricsFactory delegate) {
        // A single thread runs queued tasks one at a time, so clickstream events reach the
        // delegate in the order they were recorded.
        this(richardApplication, delegate, Executors.newSingleThreadExecutor());
    }

    /**
     * Instance created with the given {@link Executor}
     *
     * @param richardApplication to get session ID and directed ID when needed
     * @param delegate metric factory
     * @param executor to run metric factory in
     */
    ClickstreamHandlingMetricsFactory(RichardApplication richardApplication, MetricsFactory delegate, Executor executor) {
        super(delegate);
        // Checked here because each background task dereferences it to reach the authentication
        // manager.
        this.richardApplication = Preconditions.checkNotNull(richardApplication);
        this.executor = executor;
    }

    @Override
    public void record(final MetricEvent metricEvent, final Priority priority, final Channel channel) {
        // The caller's priority and channel are dropped for clickstream events;
        // recordClickstreamMetricEvent always uses NORMAL and NON_ANONYMOUS.
        if (metricEvent instanceof ClickStreamMetricsEvent) {
            final ClickStreamMetricsEvent clickStreamMetricsEvent = (ClickStreamMetricsEvent) metricEvent;
            recordClickstreamMetricEvent(clickStreamMetricsEvent);
        } else {
            super.record(metricEvent, priority, channel);
        }
    }

    @Override
    public void record(final MetricEvent metricEvent, final Priority priority) {
        if (metricEvent instanceof ClickStreamMetricsEvent) {
            final ClickStreamMetricsEvent clickStreamMetricsEvent = (ClickStreamMetricsEvent) metricEvent;
            recordClickstreamMetricEvent(clickStreamMetricsEvent);
        } else {
            super.record(metricEvent, priority);
        }
    }

    @Override
    public void record(final MetricEvent metricEvent) {
        if (metricEvent instanceof ClickStreamMetricsEvent) {
            final ClickStreamMetricsEvent clickStreamMetricsEvent = (ClickStreamMetricsEvent) metricEvent;
            recordClickstreamMetricEvent(clickStreamMetricsEvent);
        } else {
            super.record(metricEvent);
        }
    }

    private void recordClickstreamMetricEvent(final ClickStreamMetricsEvent metricsEvent) {
        // Returns at once and the event is read later on the executor thread. Edits made to the
        // event after record may or may not be sent, and the slow session lookup stays off the
        // caller's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setNonAnonymousIds(metricsEvent);
                // The qualified super reaches the parent's record. Calling record on this would
                // match the clickstream check again and queue the event without end.
                ClickstreamHandlingMetricsFactory.super.record(metricsEvent, Priority.NORMAL, Channel.NON_ANONYMOUS);
            }
        });
    }

    private void setNonAnonymousIds(final ClickStreamMetricsEvent metricsEvent) {
        metricsEvent.setAnonymous(false);
        final String sessionId = getSessionId();
        final String directedId = getDirectedId();
        LOGGER.debug("Created clickstream metric event for session {} and directedId {}", sessionId, directedId);
        // Null or empty IDs are skipped, so the event keeps whatever values it already had, while
        // setAnonymous(false) above applies in every case.
        if (!Strings.isNullOrEmpty(sessionId)) {
            metricsEvent.setNonAnonymousSessionId(sessionId);
        }
        if (!Strings.isNullOrEmpty(directedId)) {
            metricsEvent.setNonAnonymousCustomerId(directedId);
        }
    }

    private String getDirectedId() {
        AuthenticationManager authenticationManager = richardApplication.getAuthenticationManager();
        // Null when the application has no authentication manager, which then leaves the customer
        // ID unset.
        return authenticationManager == null ? null : authenticationManager.getExpectedAccount();
    }

    private String getSessionId() {
        StrictMode.noteSlowCall("Session ID fetching must be done in a background thread!");
        AuthenticationManager authenticationManager = richardApplication.getAuthenticationManager();
        return authenticationManager == null ? null : authenticationManager.getSessionId();
    }
}
