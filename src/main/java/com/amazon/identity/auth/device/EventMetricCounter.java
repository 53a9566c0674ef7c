package com.amazon.identity.auth.device;

import com.amazon.client.metrics.MetricEvent;

/**
 * A MetricCounter whose time is added as a timer to a metric event.
 */
class EventMetricCounter extends MetricCounter {
    private final MetricEvent mEvent;

    EventMetricCounter(final MetricEvent event, final String metricName) {
        super(metricName);
        this.mEvent = event;
    }

    @Override
    protected void record(final String metricName, final long milliseconds) {
        mEvent.addTimer(metricName, milliseconds);
    }
}
