// Stand-in for the metrics client's MetricEvent (com.amazon.client.metrics, not served by any registry): the event interface the app fills.
package com.amazon.client.metrics;

import java.util.List;
import java.util.Map;

/**
 * A named set of counters, timers and strings for one program and source. {@link BasicMetricEvent}
 * is the stand-in's implementation.
 */
public interface MetricEvent {

    String getProgram();

    String getSource();

    MetricEventType getMetricEventType();

    /** Sets the counter to the value, replacing an earlier one. */
    void addCounter(String name, double value);

    /** Adds the delta to the counter, starting from 0. */
    void incrementCounter(String name, double delta);

    void removeCounter(String name);

    void addTimer(String name, double milliseconds);

    void addTimer(String name, double milliseconds, int weight);

    void startTimer(String name);

    /** Stops a started timer and adds the elapsed time to it. A timer never started is left out. */
    void stopTimer(String name);

    void removeTimer(String name);

    void addString(String key, String value);

    /** Appends to an existing string with a comma, or adds it. */
    void appendString(String key, String value);

    void removeString(String key);

    void clear();

    @Deprecated
    boolean hasDataPoints();

    List<DataPoint> getAsDataPoints();

    void addDataPoint(DataPoint dataPoint) throws MetricsException;

    void addDataPoints(List<DataPoint> dataPoints) throws MetricsException;

    void saveToMap(Map<String, String> map);

    void restoreFromMap(Map<String, String> map) throws IllegalArgumentException;

    String getNonAnonymousSessionId();

    String getNonAnonymousCustomerId();

    void setNonAnonymousSessionId(String sessionId);

    void setNonAnonymousCustomerId(String customerId);

    void setAnonymous(boolean anonymous);

    boolean getAnonymous();

    void setClickstreamUserAgent(String clickstreamUserAgent);
}
