/*
 * Logs each metric event at debug level just before passing it on to be recorded, adding priority
 * and channel to the message when the caller gives them. Event creation is not overridden and goes
 * straight to the backing factory.
 */
package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.Priority;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link DelegatingMetricsFactory} implementation which logs all {@link MetricEvent} instances when recorded.
 */
public class LoggingMetricsFactory extends DelegatingMetricsFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingMetricsFactory.class);

    /**
     * Logs once at construction, so the debug log shows when this wrapper entered the chain.
     */
    public LoggingMetricsFactory(MetricsFactory delegate) {
        super(delegate);
        LOGGER.debug("Initializing LoggingMetricsFactory");
    }

    @Override
    public void record(MetricEvent metricEvent) {
        // The log comes before the forwarding call, so the event still shows up in the log if
        // recording throws.
        LOGGER.debug(metricEvent.toString());
        super.record(metricEvent);
    }

    @Override
    public void record(MetricEvent metricEvent, Priority priority) {
        // The message starts with the priority, then the event text, for example "Priority: "
        // followed by the priority and the event.
        LOGGER.debug("Priority: " + priority + " " + metricEvent.toString());
        super.record(metricEvent, priority);
    }

    @Override
    public void record(MetricEvent metricEvent, Priority priority, Channel channel) {
        LOGGER.debug("Priority: " + priority + " Channel: " + channel + " " + metricEvent.toString());
        super.record(metricEvent, priority, channel);
    }
}
