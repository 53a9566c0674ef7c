// Stand-in for the metrics client's MetricsException (com.amazon.client.metrics, not served by any registry): a rejected data point.
package com.amazon.client.metrics;

public class MetricsException extends Exception {

    public MetricsException(final String message) {
        super(message);
    }
}
