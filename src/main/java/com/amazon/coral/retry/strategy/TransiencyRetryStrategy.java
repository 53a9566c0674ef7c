package com.amazon.coral.retry.strategy;

import com.amazon.coral.retry.RetryStrategy;
import com.amazon.coral.retry.transiency.TransiencyStrategy;

/**
 * A {@link RetryStrategy} that allows a retry, with no delay of its own, only when its
 * {@link TransiencyStrategy} finds the failure transient; otherwise it says stop.
 */
public class TransiencyRetryStrategy<CONTEXT> implements RetryStrategy<CONTEXT> {
    private final TransiencyStrategy transiencyStrategy;

    public TransiencyRetryStrategy(final TransiencyStrategy transiencyStrategy) {
        if (transiencyStrategy == null) {
            throw new IllegalArgumentException("A transiency strategy is required.");
        }
        this.transiencyStrategy = transiencyStrategy;
    }

    @Override
    public long nextDelayMillis(final long startTimeMillis, final int failedAttempts, final Exception cause,
            final CONTEXT ctx) {
        return transiencyStrategy.isTransient(cause) ? 0L : -1L;
    }
}
