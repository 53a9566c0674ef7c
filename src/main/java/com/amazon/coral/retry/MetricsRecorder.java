package com.amazon.coral.retry;

/**
 * Receives the metrics a retry strategy records about a call, such as the tokens left in its
 * retry quota.
 */
public interface MetricsRecorder {

    void setDimension(String name, String value);

    void addMetric(String name, double value);

    void addMetric(String name, long value);
}
