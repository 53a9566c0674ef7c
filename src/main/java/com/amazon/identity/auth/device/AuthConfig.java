package com.amazon.identity.auth.device;

import android.content.Context;

/**
 * The settings a web service call is made with: why it is made, and the metrics its counters and
 * timers go to (the process's MetricsCollector).
 */
public class AuthConfig {
    private final Context mContext;
    private final String mReason;

    /**
     * @param reason why the call is made, for the log
     */
    public AuthConfig(final Context context, final String reason) {
        this.mContext = context;
        this.mReason = reason;
    }

    /**
     * Why the call is made, in the given app.
     */
    public String describe(final AppContext context) {
        return (mReason == null ? "an unnamed reason" : mReason) + " in " + context.getPackageName();
    }

    /**
     * A timer for the call, reported under the given name unless it is renamed before it stops.
     */
    public MetricCounter createMetricCounter(final String name) {
        return MetricsCollector.getInstance(mContext).createCounter(name);
    }

    void recordMetric(final String metricName) {
        MetricsCollector.getInstance(mContext).incrementCounter(metricName);
    }
}
