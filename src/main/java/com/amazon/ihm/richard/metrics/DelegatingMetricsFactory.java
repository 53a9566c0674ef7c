/*
 * Wraps a metrics factory held in an atomic reference and forwards every creation, recording and
 * session call to whichever factory is current at the moment of the call. The subclasses in this
 * package extend it, override chosen methods and call back into these forwarders, so their
 * decorations stack on top of one swappable backing factory. Swapping the factory with
 * setMetricsFactory affects only later calls: each method reads the reference once and then calls
 * the factory it got.
 */
package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.Priority;
import com.amazon.client.metrics.clickstream.GenericClickStreamMetricEvent;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link MetricsFactory} which delegates and forwards all calls to its delegate.
 * The backing {@link MetricsFactory} can be swapped out with a new instance via {@link #setMetricsFactory(MetricsFactory)}
 */
public class DelegatingMetricsFactory implements MetricsFactory {
    /**
     * Holds the current backing factory; the atomic reference lets one thread swap it while others
     * read it without locking, and every method reads it anew on each call.
     */
    private AtomicReference<MetricsFactory> delegate;

    /**
     * Rejects a null delegate at once with a NullPointerException from Guava's check, so the
     * forwarding methods never dereference null.
     */
    public DelegatingMetricsFactory(MetricsFactory delegate) {
        Preconditions.checkNotNull(delegate);
        this.delegate = new AtomicReference<>(delegate);
    }

    /**
     * Replaces the backing factory for all later calls; an event created through the old factory
     * and recorded after the swap is recorded by the new one, because record reads the reference
     * again.
     */
    public void setMetricsFactory(MetricsFactory delegate) {
        Preconditions.checkNotNull(delegate);
        this.delegate.set(delegate);
    }

    @Override
    public MetricEvent createMetricEvent(String nameSpace, String operation) {
        // Each create overload passes its arguments through unchanged, so defaults for omitted
        // event type or counting are those of the backing factory.
        return delegate.get().createMetricEvent(nameSpace, operation);
    }

    @Override
    public MetricEvent createMetricEvent(String nameSpace, String operation, MetricEventType eventType) {
        return delegate.get().createMetricEvent(nameSpace, operation, eventType);
    }

    @Override
    public MetricEvent createMetricEvent(String nameSpace, String operation, MetricEventType eventType, boolean isCounted) {
        return delegate.get().createMetricEvent(nameSpace, operation, eventType, isCounted);
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(String nameSpace, String operation) {
        return delegate.get().createConcurrentMetricEvent(nameSpace, operation);
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(String nameSpace, String operation, MetricEventType eventType) {
        return delegate.get().createConcurrentMetricEvent(nameSpace, operation, eventType);
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(String nameSpace, String operation, MetricEventType eventType, boolean isCounted) {
        return delegate.get().createConcurrentMetricEvent(nameSpace, operation, eventType, isCounted);
    }

    @Override
    public void record(MetricEvent metricsEvent) {
        // Recording goes to the factory current at recording time, which need not be the one that
        // created the event.
        delegate.get().record(metricsEvent);
    }

    @Override
    public void record(MetricEvent metricsEvent, Priority priority) {
        delegate.get().record(metricsEvent, priority);
    }

    @Override
    public void record(MetricEvent metricsEvent, Priority priority, Channel channel) {
        delegate.get().record(metricsEvent, priority, channel);
    }

    @Override
    public ClickStreamMetricsEvent createClickStreamMetricEvent(String nameSpace, String operation) {
        return delegate.get().createClickStreamMetricEvent(nameSpace, operation);
    }

    @Override
    public ClickStreamMetricsEvent createClickStreamMetricEvent(String nameSpace, String operation, MetricEventType eventType) {
        return delegate.get().createClickStreamMetricEvent(nameSpace, operation, eventType);
    }

    @Override
    public ClickStreamMetricsEvent createClickStreamMetricEvent(String nameSpace, String operation, MetricEventType eventType, boolean isCounted) {
        return delegate.get().createClickStreamMetricEvent(nameSpace, operation, eventType, isCounted);
    }

    @Override
    public GenericClickStreamMetricEvent createClickStreamWeblabTrigger(String namespace, String operation, String weblab, String treatment) {
        return delegate.get().createClickStreamWeblabTrigger(namespace, operation, weblab, treatment);
    }

    @Override
    public String getSessionID() {
        // The session ID also comes from the current delegate, so it can change after a swap.
        return delegate.get().getSessionID();
    }
}
