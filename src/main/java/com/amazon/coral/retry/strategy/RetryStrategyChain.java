package com.amazon.coral.retry.strategy;

import com.amazon.coral.retry.RetryStrategy;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link RetryStrategy} that asks its links in order. The first link that says stop (a negative
 * delay) ends the retries, and the links after it are not asked. When every link allows a retry,
 * the longest of their delays is used.
 */
public class RetryStrategyChain<CONTEXT> implements RetryStrategy<CONTEXT> {
    private final List<RetryStrategy<CONTEXT>> strategies;

    @SafeVarargs
    public RetryStrategyChain(final RetryStrategy<CONTEXT>... strategies) {
        this.strategies = Arrays.asList(strategies.clone());
    }

    @Override
    public long nextDelayMillis(final long startTimeMillis, final int failedAttempts, final Exception cause,
            final CONTEXT ctx) {
        long delayMillis = 0;
        for (final RetryStrategy<CONTEXT> strategy : strategies) {
            final long next = strategy.nextDelayMillis(startTimeMillis, failedAttempts, cause, ctx);
            if (next < 0) {
                return -1L;
            }
            delayMillis = Math.max(delayMillis, next);
        }
        return delayMillis;
    }
}
