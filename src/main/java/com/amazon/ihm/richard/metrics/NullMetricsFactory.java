package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.Priority;

/**
 * A metrics factory that does not log metrics.
 */
public class NullMetricsFactory extends DelegatingMetricsFactory {

    /**
     * All three record overloads below discard the event, so events created through this factory
     * are built but never recorded.
     */
    public NullMetricsFactory(MetricsFactory nested) {
        super(nested);
    }

    @Override
    public void record(MetricEvent event) {
        // do not log metrics
    }

    @Override
    public void record(MetricEvent event, Priority priority) {
        // do not log metrics
    }

    @Override
    public void record(MetricEvent event, Priority priority, Channel channel) {
        // do not log metrics
    }
}
