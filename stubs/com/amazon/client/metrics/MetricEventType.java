// Stand-in for the metrics client's MetricEventType (com.amazon.client.metrics, not served by any registry): the kind of an event.
package com.amazon.client.metrics;

/**
 * How an event's values are treated. Events created without a type are {@link #AGGREGATING}.
 */
public enum MetricEventType {
    AGGREGATING,
    NON_AGGREGATING
}
