// Stand-in for the metrics client's MetricsFactory (com.amazon.client.metrics, not served by any registry): creates and records events.
package com.amazon.client.metrics;

import com.amazon.client.metrics.clickstream.GenericClickStreamMetricEvent;

/**
 * Creates metric events and records them. {@link AndroidMetricsFactoryImpl} is the stand-in's
 * implementation; it writes recorded events to the log.
 */
public interface MetricsFactory {

    MetricEvent createMetricEvent(String program, String source);

    MetricEvent createMetricEvent(String program, String source, MetricEventType eventType);

    MetricEvent createMetricEvent(String program, String source, MetricEventType eventType, boolean isCounted);

    MetricEvent createConcurrentMetricEvent(String program, String source);

    MetricEvent createConcurrentMetricEvent(String program, String source, MetricEventType eventType);

    MetricEvent createConcurrentMetricEvent(String program, String source, MetricEventType eventType,
                                            boolean isCounted);

    ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source);

    ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source, MetricEventType eventType);

    ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source, MetricEventType eventType,
                                                         boolean isCounted);

    GenericClickStreamMetricEvent createClickStreamWeblabTrigger(String program, String source, String weblab,
                                                                 String treatment);

    void record(MetricEvent metricEvent);

    void record(MetricEvent metricEvent, Priority priority);

    void record(MetricEvent metricEvent, Priority priority, Channel channel);

    String getSessionID();
}
