package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.Priority;
import com.amazon.ihm.richard.util.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link DelegatingMetricsFactory} implementation which logs whether the MetricEvent is empty when being recorded.
 */
public class EmptyCheckingMetricsFactory extends DelegatingMetricsFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(EmptyCheckingMetricsFactory.class);

    public EmptyCheckingMetricsFactory(MetricsFactory delegate) {
        super(delegate);
    }

    /**
     * Before recording the {@link MetricEvent}, checks if the event is empty by calling {@link MetricEvent#getAsDataPoints()}
     * and reports an empty event through {@link AndroidUtils#dCheck(Logger, String)}.
     */
    @Override
    public void record(MetricEvent metricEvent) {
        // This only reports an empty event; it does not skip recording. A null event throws here
        // before reaching the delegate.
        if (metricEvent.getAsDataPoints().isEmpty()) {
            AndroidUtils.dCheck(LOGGER, "Attempting to record empty MetricEvent");
        }

        super.record(metricEvent);
    }

    @Override
    public void record(MetricEvent metricEvent, Priority priority) {
        // The same check runs in every record overload, so no record path through this class
        // reaches the delegate unchecked.
        if (metricEvent.getAsDataPoints().isEmpty()) {
            AndroidUtils.dCheck(LOGGER, "Attempting to record empty MetricEvent");
        }
        super.record(metricEvent, priority);
    }

    @Override
    public void record(MetricEvent metricEvent, Priority priority, Channel channel) {
        if (metricEvent.getAsDataPoints().isEmpty()) {
            AndroidUtils.dCheck(LOGGER, "Attempting to record empty MetricEvent");
        }
        super.record(metricEvent, priority, channel);
    }
}
