// Stand-in for the metrics client's DataPoint (com.amazon.client.metrics, not served by any registry): one named value of an event.
package com.amazon.client.metrics;

/**
 * One value of an event: its name, the value as text, the number of samples behind it and its type.
 */
public class DataPoint {
    private final String name;
    private final String value;
    private final int samples;
    private final DataPointType type;

    public DataPoint(final String name, final String value, final int samples, final DataPointType type) {
        this.name = name;
        this.value = value;
        this.samples = samples;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getSamples() {
        return samples;
    }

    public DataPointType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ":" + name + "=" + value + (samples != 1 ? "(" + samples + ")" : "");
    }
}
