// Stand-in for the metrics client's PeriodicMetricReporter (com.amazon.client.metrics, not served by any registry): an event recorded at a fixed period.
package com.amazon.client.metrics;

import java.util.concurrent.TimeUnit;

/**
 * Holds one event that callers fill and that is recorded, then cleared, once per period.
 */
public interface PeriodicMetricReporter {

    MetricEvent getMetricEvent();

    void startRecordingPeriodically(long period, TimeUnit unit);
}
