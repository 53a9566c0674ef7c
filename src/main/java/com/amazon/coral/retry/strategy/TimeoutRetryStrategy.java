package com.amazon.coral.retry.strategy;

import com.amazon.coral.retry.RetryStrategy;
import com.amazon.coral.retry.sequence.Sequence;

/**
 * A {@link RetryStrategy} that takes its delays from a {@link Sequence}, indexed by the number of
 * failed attempts. It stops when the sequence returns a negative value, or when the next attempt
 * would begin more than maxWait milliseconds after the first one began.
 */
public class TimeoutRetryStrategy<CONTEXT> implements RetryStrategy<CONTEXT> {
    private final long maxWait;
    private final Sequence delaySequence;

    /**
     * @param maxWait the maximum time in milliseconds from the start of the first attempt to the
     *            start of the last one.
     * @param delaySequence the delays in milliseconds; a negative value stops.
     */
    public TimeoutRetryStrategy(final long maxWait, final Sequence delaySequence) {
        if (maxWait < 0) {
            throw new IllegalArgumentException("The maximum wait must be >= 0.");
        }
        if (delaySequence == null) {
            throw new IllegalArgumentException("A delay sequence is required.");
        }
        this.maxWait = maxWait;
        this.delaySequence = delaySequence;
    }

    @Override
    public long nextDelayMillis(final long startTimeMillis, final int failedAttempts, final Exception cause,
            final CONTEXT ctx) {
        final double delay = delaySequence.get(failedAttempts);
        if (delay < 0.0) {
            return -1L;
        }
        final long delayMillis = Math.round(delay);
        final long elapsedMillis = System.currentTimeMillis() - startTimeMillis;
        // Compared as maxWait - elapsed so that a maxWait of Long.MAX_VALUE cannot overflow.
        if (delayMillis > maxWait - elapsedMillis) {
            return -1L;
        }
        return delayMillis;
    }
}
