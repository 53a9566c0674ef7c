// Stand-in for com.amazon.weblab.mobile.settings.Interval of the weblab client library (not served).
package com.amazon.weblab.mobile.settings;

import java.util.concurrent.TimeUnit;

/**
 * A length of time, such as the time to live of a treatment assignment.
 */
public final class Interval {
    private final long mDuration;
    private final TimeUnit mUnit;

    public Interval(final long duration, final TimeUnit unit) {
        if (duration < 0) {
            throw new IllegalArgumentException("duration can't be negative.");
        }
        if (unit == null) {
            throw new IllegalArgumentException("unit can't be null.");
        }
        mDuration = duration;
        mUnit = unit;
    }

    /**
     * @return this interval in the given unit, truncated.
     */
    public long convertTo(final TimeUnit unit) {
        return unit.convert(mDuration, mUnit);
    }
}
