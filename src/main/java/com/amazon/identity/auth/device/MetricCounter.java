package com.amazon.identity.auth.device;

/**
 * Times one web service call: from its creation until the response arrives (markResponseReceived)
 * or, without a response, until stop. The time is reported once, at stop, under the metric name
 * it has then.
 */
public abstract class MetricCounter {
    private final long mStartNanos = System.nanoTime();
    private volatile String mMetricName;
    private volatile long mResponseNanos = -1L;
    private boolean mStopped;

    protected MetricCounter(final String metricName) {
        this.mMetricName = metricName;
    }

    public void setMetricName(final String metricName) {
        this.mMetricName = metricName;
    }

    public void markResponseReceived() {
        mResponseNanos = System.nanoTime();
    }

    public synchronized void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        final long endNanos = mResponseNanos >= 0 ? mResponseNanos : System.nanoTime();
        record(mMetricName, (endNanos - mStartNanos) / 1000000L);
    }

    protected abstract void record(String metricName, long milliseconds);

    /**
     * The counter used when metrics are unavailable: it reports nothing.
     */
    public static class NoOpMetricCounter extends MetricCounter {

        public NoOpMetricCounter(final String metricName) {
            super(metricName);
        }

        @Override
        protected void record(final String metricName, final long milliseconds) {
        }
    }
}
