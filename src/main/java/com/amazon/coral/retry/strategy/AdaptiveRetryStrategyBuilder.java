package com.amazon.coral.retry.strategy;

import com.amazon.coral.retry.RetryContext;
import com.amazon.coral.retry.RetryStrategy;
import com.amazon.coral.retry.sequence.ConstantSequence;
import com.amazon.coral.retry.sequence.LengthBoundedSequence;
import com.amazon.coral.retry.transiency.AllowTransiencyStrategy;
import com.amazon.coral.retry.transiency.DenyTransiencyStrategy;

import java.util.Collection;
import java.util.HashSet;

/**
 * Builder that creates a {@link RetryStrategy} that is configured with an adaptive strategy, which combines {@link
 * AdaptiveRetryStrategy} with {@link TimeoutRetryStrategy} using a constant retry delay.
 */
public class AdaptiveRetryStrategyBuilder {
    private Collection<Class<? extends Throwable>> recoverableThrowables = new HashSet<>();
    private Collection<Class<? extends Throwable>> recoverableCauseThrowables = new HashSet<>();
    private Collection<Class<? extends Throwable>> unrecoverableThrowables = new HashSet<>();

    private long maxElapsedTimeMillis = Long.MAX_VALUE;
    private long retryDelayMillis = 0;
    /**
     * No setter changes this, so the timeout sequence below is always built with a bound of 1.
     */
    private int maxAttempts = 1;

    /**
     * maxRetryCount, initialQuota and successRequestRefillRate only size a context's quota when it
     * is first created, because quotas live in a map shared by all AdaptiveRetryStrategy
     * instances.
     */
    private long maxRetryCount = 10;

    private double initialQuota = 1.0;

    private long successRequestRefillRate = 200;

    public AdaptiveRetryStrategyBuilder() {
    }

    /**
     * Set the recoverable throwables. Failures on additional throwables can be retried by adding them
     * to the recoverable throwables using {@code retryOn(Throwables)} or
     * {@code retryOnCause(Throwables)}.  Unrecoverable exceptions can be specified using
     * {@code throwOn(Throwables)}
     *
     * @param recoverable
     *            the throwables that will be retried
     * @return this builder
     */
    public AdaptiveRetryStrategyBuilder retryOn(Collection<Class<? extends Throwable>> recoverable) {
        // Adds to what earlier calls set rather than replacing it. A null collection throws.
        this.recoverableThrowables.addAll(recoverable);
        return this;
    }

    /**
     * Set the recoverable exceptions. Failures on additional exceptions can be retried by adding them
     * to the recoverable exceptions using {@code retryOn(Exceptions)} or
     * {@code retryOnCause(Exceptions)}.  Unrecoverable exceptions can be specified using
     * {@code throwOn(Exceptions)}
     *
     * @param causes
     *            the exceptions that will be retried
     * @return this builder
     */
    public AdaptiveRetryStrategyBuilder retryOnCause(Collection<Class<? extends Throwable>> causes) {
        // Kept apart from retryOn and passed as the second argument of AllowTransiencyStrategy.
        this.recoverableCauseThrowables.addAll(causes);
        return this;
    }

    /**
     * Set the Throwables that will not be retried on and will propagate the exception on
     * instead.  Recoverable Throwables can be specified using {@code retryOn(Throwables)} or
     * {@code retryOnCause(Throwables)}.
     *
     * @param unrecoverable
     *            the exceptions that will not be retried on
     * @return this builder
     */
    public AdaptiveRetryStrategyBuilder throwOn(Collection<Class<? extends Throwable>> unrecoverable) {
        this.unrecoverableThrowables.addAll(unrecoverable);
        return this;
    }

    /**
     * Set the rate at which successful requests refill the retry quota.
     *
     * @see AdaptiveRetryStrategy
     * @param successRequestRefillRate the refill rate.
     * @return this builder.
     */
    public AdaptiveRetryStrategyBuilder withQuotaRefillRate(int successRequestRefillRate) {
        // The int is widened to long with no range check.
        this.successRequestRefillRate = successRequestRefillRate;
        return this;
    }

    /**
     * Set the maximum elapsed time, in milliseconds, before retrying stops.
     *
     * @see TimeoutRetryStrategy
     * @param maxElapsedTimeMillis the maximum wait.
     * @return this builder.
     */
    public AdaptiveRetryStrategyBuilder withMaxElapsedTimeMillis(long maxElapsedTimeMillis) {
        this.maxElapsedTimeMillis = maxElapsedTimeMillis;
        return this;
    }

    /**
     * Set the number of milliseconds between retry attempts.
     *
     *
     * @param retryDelayMillis the retry delay.
     * @return this builder.
     */
    public AdaptiveRetryStrategyBuilder withRetryDelayMillis(long retryDelayMillis) {
        this.retryDelayMillis = retryDelayMillis;
        return this;
    }

    /**
     * Build a {@link RetryStrategy} based on the configuration in anyOf {@link RetryStrategyChain}.
     * @return a configured {@link RetryStrategy}.
     */
    public RetryStrategy<RetryContext> build() {
        TransiencyRetryStrategy<RetryContext> blacklistStrat = new TransiencyRetryStrategy<>(
                new DenyTransiencyStrategy(unrecoverableThrowables));
        TransiencyRetryStrategy<RetryContext> whitelistStrat = new TransiencyRetryStrategy<>(
                new AllowTransiencyStrategy(recoverableThrowables, recoverableCauseThrowables));
        // -1.0 is the value used once the length bound is reached. Negative sequence values signal
        // a stop. Here the bound is maxAttempts itself, while ExponentialBackoffAndJitterBuilder
        // passes maxAttempts - 1.
        TimeoutRetryStrategy<RetryContext> timeoutStrat = new TimeoutRetryStrategy<>(maxElapsedTimeMillis,
                new LengthBoundedSequence(maxAttempts, -1.0, new ConstantSequence(retryDelayMillis)));

        AdaptiveRetryStrategy adaptiveStrategy = new AdaptiveRetryStrategy(maxRetryCount, initialQuota,
                successRequestRefillRate);

        RetryStrategyChain<RetryContext> retryStrategy = new RetryStrategyChain<>(
                blacklistStrat,
                whitelistStrat,
                timeoutStrat,
                adaptiveStrategy
        );

        // The same adaptiveStrategy instance also receives the call events. Its onAttemptBegin
        // creates the quota that nextDelayMillis later reads, and without those events
        // nextDelayMillis finds no quota for the context.
        return new CallListeningRetryStrategyChain<>(
                adaptiveStrategy,
                retryStrategy
        );
    }
}
