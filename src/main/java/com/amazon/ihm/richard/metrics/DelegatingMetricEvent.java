/*
 * Each method forwards its call unchanged to one wrapped event, returning its results and letting
 * its exceptions pass through. The wrapper keeps no state of its own. Counters, timers, strings,
 * data points and anonymity settings all live in the delegate. A subclass can override single
 * methods to add behavior before or after calling super.
 */
package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.MetricsException;

import java.util.List;
import java.util.Map;

/**
 * A delegating {@link MetricEvent} for convenience. Subclasses may override any of the public
 * MetricEvent methods to add extra behavior.
 *
 */
public class DelegatingMetricEvent implements MetricEvent {
    /**
     * The only state held. A subclass override that skips super leaves the delegate untouched for
     * that call.
     */
    private final MetricEvent delegate;

    /**
     * Not checked for null; a null delegate fails only on the first forwarded call.
     */
    public DelegatingMetricEvent(final MetricEvent delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getProgram() {
        // Program, source and type come from the delegate, so a wrapped event reports the same
        // identity as the event it wraps.
        return delegate.getProgram();
    }

    @Override
    public String getSource() {
        return delegate.getSource();
    }

    @Override
    public MetricEventType getMetricEventType() {
        return delegate.getMetricEventType();
    }

    @Override
    public void addCounter(final String name, final double value) {
        delegate.addCounter(name, value);
    }

    @Override
    public void incrementCounter(final String name, final double delta) {
        delegate.incrementCounter(name, delta);
    }

    @Override
    public void removeCounter(final String name) {
        delegate.removeCounter(name);
    }

    @Override
    public void addTimer(final String name, final double milliseconds) {
        delegate.addTimer(name, milliseconds);
    }

    @Override
    public void addTimer(final String name, final double milliseconds, final int weight) {
        delegate.addTimer(name, milliseconds, weight);
    }

    @Override
    public void startTimer(final String name) {
        delegate.startTimer(name);
    }

    /**
     * Start and stop must reach the same delegate for a timer to be measured, since the wrapper
     * tracks nothing between the two calls.
     */
    @Override
    public void stopTimer(final String name) {
        delegate.stopTimer(name);
    }

    @Override
    public void removeTimer(final String name) {
        delegate.removeTimer(name);
    }

    @Override
    public void addString(final String key, final String value) {
        delegate.addString(key, value);
    }

    @Override
    public void appendString(final String key, final String value) {
        delegate.appendString(key, value);
    }

    @Override
    public void removeString(final String key) {
        delegate.removeString(key);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    @Deprecated
    public boolean hasDataPoints() {
        // The deprecated method is still forwarded, so callers of the old API get the delegate's
        // answer.
        return delegate.hasDataPoints();
    }

    @Override
    public List<DataPoint> getAsDataPoints() {
        return delegate.getAsDataPoints();
    }

    @Override
    public void addDataPoint(final DataPoint dataPoint) throws MetricsException {
        // A MetricsException from the delegate propagates to the caller unchanged.
        delegate.addDataPoint(dataPoint);
    }

    @Override
    public void addDataPoints(final List<DataPoint> dataPoints) throws MetricsException {
        delegate.addDataPoints(dataPoints);
    }

    @Override
    public void saveToMap(final Map<String, String> map) {
        // Both saving and restoring act on the delegate's state only; the wrapper adds nothing of
        // its own to the map.
        delegate.saveToMap(map);
    }

    @Override
    public void restoreFromMap(final Map<String, String> map) throws IllegalArgumentException {
        delegate.restoreFromMap(map);
    }

    @Override
    public String getNonAnonymousSessionId() {
        return delegate.getNonAnonymousSessionId();
    }

    @Override
    public String getNonAnonymousCustomerId() {
        return delegate.getNonAnonymousCustomerId();
    }

    @Override
    public void setNonAnonymousSessionId(final String sessionId) {
        delegate.setNonAnonymousSessionId(sessionId);
    }

    @Override
    public void setNonAnonymousCustomerId(final String customerId) {
        delegate.setNonAnonymousCustomerId(customerId);
    }

    @Override
    public void setAnonymous(final boolean anonymous) {
        // The anonymity flag and the non-anonymous IDs set here are stored by the delegate and
        // read back through it by the getters.
        delegate.setAnonymous(anonymous);
    }

    @Override
    public boolean getAnonymous() {
        return delegate.getAnonymous();
    }

    @Override
    public void setClickstreamUserAgent(final String clickstreamUserAgent) {
        delegate.setClickstreamUserAgent(clickstreamUserAgent);
    }
}
