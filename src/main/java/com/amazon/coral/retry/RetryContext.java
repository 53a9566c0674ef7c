package com.amazon.coral.retry;

import java.util.Objects;

/**
 * Holds metadata about the retry calls.
 */
public final class RetryContext {

    private final String callQualifier;

    private final MetricsRecorder metricsRecorder;

    /**
     * Constructs a new context with the given {@code callQualifier} and {@code metricsRecorder}
     * @param callQualifier The call qualifier
     * @param metricsRecorder Metrics recorder
     */
    public RetryContext(final String callQualifier, final MetricsRecorder metricsRecorder) {
        super();
        this.callQualifier = callQualifier;
        this.metricsRecorder = metricsRecorder;
    }

    /**
     * @return The call qualifier
     */
    public String getCallQualifier() {
        return callQualifier;
    }

    /**
     * @return The metrics recorder
     */
    public MetricsRecorder getMetricsRecorder() {
        return metricsRecorder;
    }

    /**
     * Equality and hashing use only the call qualifier, so contexts with different metrics
     * recorders are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RetryContext that = (RetryContext) o;
        // callQualifier must be non-null here or equals throws NullPointerException, while
        // Objects.hash accepts null.
        return callQualifier.equals(that.callQualifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(callQualifier);
    }
}
