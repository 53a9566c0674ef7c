// Stand-in for the metrics client's event implementation (com.amazon.client.metrics, not served by any registry): keeps counters, timers and strings in maps.
package com.amazon.client.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A plain {@link MetricEvent}: counters, timers and strings are kept in maps, in the order they
 * were first set, and {@link #getAsDataPoints()} turns them into data points. Every method is
 * synchronized, so one event may be filled from several threads.
 */
public class BasicMetricEvent implements MetricEvent {
    private static final String COUNTER = "counter.";
    private static final String TIMER = "timer.";
    private static final String STRING = "string.";
    private static final String POINT = "point.";
    private static final String ANONYMOUS = "anonymous";
    private static final String SESSION_ID = "sessionId";
    private static final String CUSTOMER_ID = "customerId";
    private static final String USER_AGENT = "userAgent";

    private final String program;
    private final String source;
    private final MetricEventType metricEventType;

    private final Map<String, Double> counters = new LinkedHashMap<>();
    private final Map<String, Double> timers = new LinkedHashMap<>();
    private final Map<String, Integer> timerSamples = new HashMap<>();
    /** Start times of running timers, from System.nanoTime. */
    private final Map<String, Long> runningTimers = new HashMap<>();
    private final Map<String, String> strings = new LinkedHashMap<>();
    private final List<DataPoint> dataPoints = new ArrayList<>();

    private boolean anonymous = true;
    private String nonAnonymousSessionId;
    private String nonAnonymousCustomerId;
    private String clickstreamUserAgent;

    public BasicMetricEvent(final String program, final String source, final MetricEventType metricEventType) {
        this.program = program;
        this.source = source;
        this.metricEventType = metricEventType == null ? MetricEventType.AGGREGATING : metricEventType;
    }

    @Override
    public String getProgram() {
        return program;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public MetricEventType getMetricEventType() {
        return metricEventType;
    }

    @Override
    public synchronized void addCounter(final String name, final double value) {
        counters.put(name, value);
    }

    @Override
    public synchronized void incrementCounter(final String name, final double delta) {
        final Double current = counters.get(name);
        counters.put(name, (current == null ? 0.0 : current) + delta);
    }

    @Override
    public synchronized void removeCounter(final String name) {
        counters.remove(name);
    }

    @Override
    public synchronized void addTimer(final String name, final double milliseconds) {
        addTimer(name, milliseconds, 1);
    }

    @Override
    public synchronized void addTimer(final String name, final double milliseconds, final int weight) {
        // In this stub addTimer replaces any earlier value and weight stored for the name, while
        // stopTimer adds to them.
        timers.put(name, milliseconds);
        timerSamples.put(name, weight);
    }

    @Override
    public synchronized void startTimer(final String name) {
        runningTimers.put(name, System.nanoTime());
    }

    @Override
    public synchronized void stopTimer(final String name) {
        final Long start = runningTimers.remove(name);
        if (start == null) {
            return;
        }
        final double elapsedMs = (System.nanoTime() - start) / (double) TimeUnit.MILLISECONDS.toNanos(1);
        final Double current = timers.get(name);
        final Integer samples = timerSamples.get(name);
        timers.put(name, (current == null ? 0.0 : current) + elapsedMs);
        timerSamples.put(name, (samples == null ? 0 : samples) + 1);
    }

    @Override
    public synchronized void removeTimer(final String name) {
        runningTimers.remove(name);
        timers.remove(name);
        timerSamples.remove(name);
    }

    @Override
    public synchronized void addString(final String key, final String value) {
        strings.put(key, value);
    }

    @Override
    public synchronized void appendString(final String key, final String value) {
        final String current = strings.get(key);
        strings.put(key, current == null ? value : current + "," + value);
    }

    @Override
    public synchronized void removeString(final String key) {
        strings.remove(key);
    }

    @Override
    public synchronized void clear() {
        counters.clear();
        timers.clear();
        timerSamples.clear();
        runningTimers.clear();
        strings.clear();
        dataPoints.clear();
    }

    @Override
    @Deprecated
    public synchronized boolean hasDataPoints() {
        return !getAsDataPoints().isEmpty();
    }

    /**
     * Counters, then stopped timers, then strings, then the data points added as such. Running
     * timers are left out.
     */
    @Override
    public synchronized List<DataPoint> getAsDataPoints() {
        final List<DataPoint> result = new ArrayList<>();
        for (final Map.Entry<String, Double> counter : counters.entrySet()) {
            result.add(new DataPoint(counter.getKey(), String.valueOf(counter.getValue()), 1, DataPointType.CT));
        }
        for (final Map.Entry<String, Double> timer : timers.entrySet()) {
            result.add(new DataPoint(timer.getKey(), String.valueOf(timer.getValue()),
                    timerSamples.get(timer.getKey()), DataPointType.TI));
        }
        for (final Map.Entry<String, String> string : strings.entrySet()) {
            result.add(new DataPoint(string.getKey(), string.getValue(), 1, DataPointType.DV));
        }
        result.addAll(dataPoints);
        return result;
    }

    @Override
    public synchronized void addDataPoint(final DataPoint dataPoint) throws MetricsException {
        if (dataPoint == null || dataPoint.getName() == null || dataPoint.getType() == null) {
            throw new MetricsException("A data point needs a name and a type: " + dataPoint);
        }
        dataPoints.add(dataPoint);
    }

    @Override
    public synchronized void addDataPoints(final List<DataPoint> points) throws MetricsException {
        for (final DataPoint dataPoint : points) {
            addDataPoint(dataPoint);
        }
    }

    @Override
    public synchronized void saveToMap(final Map<String, String> map) {
        for (final Map.Entry<String, Double> counter : counters.entrySet()) {
            map.put(COUNTER + counter.getKey(), String.valueOf(counter.getValue()));
        }
        for (final Map.Entry<String, Double> timer : timers.entrySet()) {
            map.put(TIMER + timer.getKey(), timer.getValue() + "," + timerSamples.get(timer.getKey()));
        }
        for (final Map.Entry<String, String> string : strings.entrySet()) {
            map.put(STRING + string.getKey(), string.getValue());
        }
        for (int i = 0; i < dataPoints.size(); i++) {
            final DataPoint dataPoint = dataPoints.get(i);
            map.put(POINT + i + ".name", dataPoint.getName());
            map.put(POINT + i + ".value", dataPoint.getValue());
            map.put(POINT + i + ".samples", String.valueOf(dataPoint.getSamples()));
            map.put(POINT + i + ".type", dataPoint.getType().name());
        }
        map.put(ANONYMOUS, String.valueOf(anonymous));
        putIfNotNull(map, SESSION_ID, nonAnonymousSessionId);
        putIfNotNull(map, CUSTOMER_ID, nonAnonymousCustomerId);
        putIfNotNull(map, USER_AGENT, clickstreamUserAgent);
    }

    /**
     * Replaces this event's values with those of a map written by {@link #saveToMap}.
     *
     * @throws IllegalArgumentException for a key or value that saveToMap does not write
     */
    @Override
    public synchronized void restoreFromMap(final Map<String, String> map) throws IllegalArgumentException {
        clear();
        final Map<Integer, String[]> points = new java.util.TreeMap<>();
        try {
            for (final Map.Entry<String, String> entry : map.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                if (key.startsWith(COUNTER)) {
                    counters.put(key.substring(COUNTER.length()), Double.parseDouble(value));
                } else if (key.startsWith(TIMER)) {
                    final String name = key.substring(TIMER.length());
                    final int comma = value.lastIndexOf(',');
                    timers.put(name, Double.parseDouble(value.substring(0, comma)));
                    timerSamples.put(name, Integer.parseInt(value.substring(comma + 1)));
                } else if (key.startsWith(STRING)) {
                    strings.put(key.substring(STRING.length()), value);
                } else if (key.startsWith(POINT)) {
                    final String rest = key.substring(POINT.length());
                    final int dot = rest.indexOf('.');
                    final int index = Integer.parseInt(rest.substring(0, dot));
                    String[] fields = points.get(index);
                    if (fields == null) {
                        fields = new String[4];
                        points.put(index, fields);
                    }
                    fields[fieldIndex(rest.substring(dot + 1))] = value;
                } else if (ANONYMOUS.equals(key)) {
                    anonymous = Boolean.parseBoolean(value);
                } else if (SESSION_ID.equals(key)) {
                    nonAnonymousSessionId = value;
                } else if (CUSTOMER_ID.equals(key)) {
                    nonAnonymousCustomerId = value;
                } else if (USER_AGENT.equals(key)) {
                    clickstreamUserAgent = value;
                } else {
                    throw new IllegalArgumentException("Unknown metric event key " + key);
                }
            }
            for (final String[] fields : points.values()) {
                dataPoints.add(new DataPoint(fields[0], fields[1], Integer.parseInt(fields[2]),
                        DataPointType.valueOf(fields[3])));
            }
        } catch (NumberFormatException | StringIndexOutOfBoundsException | NullPointerException e) {
            throw new IllegalArgumentException("Malformed metric event map", e);
        }
    }

    private static int fieldIndex(final String field) {
        switch (field) {
            case "name":
                return 0;
            case "value":
                return 1;
            case "samples":
                return 2;
            case "type":
                return 3;
            default:
                throw new IllegalArgumentException("Unknown data point field " + field);
        }
    }

    private static void putIfNotNull(final Map<String, String> map, final String key, final String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    @Override
    public synchronized String getNonAnonymousSessionId() {
        return nonAnonymousSessionId;
    }

    @Override
    public synchronized String getNonAnonymousCustomerId() {
        return nonAnonymousCustomerId;
    }

    @Override
    public synchronized void setNonAnonymousSessionId(final String sessionId) {
        nonAnonymousSessionId = sessionId;
    }

    @Override
    public synchronized void setNonAnonymousCustomerId(final String customerId) {
        nonAnonymousCustomerId = customerId;
    }

    @Override
    public synchronized void setAnonymous(final boolean anonymous) {
        this.anonymous = anonymous;
    }

    @Override
    public synchronized boolean getAnonymous() {
        return anonymous;
    }

    @Override
    public synchronized void setClickstreamUserAgent(final String clickstreamUserAgent) {
        this.clickstreamUserAgent = clickstreamUserAgent;
    }

    @Override
    public synchronized String toString() {
        return getClass().getSimpleName() + "{" + program + "/" + source + " " + getAsDataPoints()
                + (anonymous ? "" : " customer=" + nonAnonymousCustomerId + " session=" + nonAnonymousSessionId)
                + "}";
    }
}
