/*
 * Each call goes first to metricEvent, if present, under prefix.name, and then to
 * prefixedMetricEvent under the bare name. Despite its name, the second field receives the
 * unprefixed names.
 */
package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.MetricEvent;

/**
 * Records each metric to two events: an optional one under a prefixed name, and a second one under the plain name.
 */
public class CompoundMetric {
    private final MetricEvent metricEvent;
    private final MetricEvent prefixedMetricEvent;
    private final String prefix;

    public CompoundMetric(
            final MetricEvent metricEvent,
            final MetricEvent prefixedMetricEvent,
            final String prefix) {
        this.metricEvent = metricEvent;
        this.prefixedMetricEvent = prefixedMetricEvent;
        this.prefix = prefix;
    }

    public void startTimer(final String timerName) {
        if (metricEvent != null) {
            metricEvent.startTimer(prefixedMetricName(timerName));
        }
        // Not null-checked, unlike metricEvent, so this event must always be supplied.
        prefixedMetricEvent.startTimer(timerName);
    }

    public void stopTimer(final String timerName) {
        if (metricEvent != null) {
            metricEvent.stopTimer(prefixedMetricName(timerName));
        }
        prefixedMetricEvent.stopTimer(timerName);
    }

    public void addCounter(final String counterName, final double counter) {
        if (metricEvent != null) {
            metricEvent.addCounter(prefixedMetricName(counterName), counter);
        }
        prefixedMetricEvent.addCounter(counterName, counter);
    }

    private String prefixedMetricName(final String name) {
        // With prefix "Home" and name "Load" this gives Home.Load; a null prefix yields null.Load.
        return String.format("%s.%s", prefix, name);
    }
}
