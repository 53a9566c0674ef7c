package com.amazon.coral.retry.strategy;

import com.amazon.coral.retry.RetryStrategy;
import com.amazon.coral.retry.sequence.GeometricSequence;
import com.amazon.coral.retry.sequence.LengthBoundedSequence;
import com.amazon.coral.retry.sequence.RandomizedPositiveSequence;
import com.amazon.coral.retry.transiency.AllowTransiencyStrategy;
import com.amazon.coral.retry.transiency.DenyTransiencyStrategy;
import com.google.common.base.Preconditions;

import java.util.Collection;

/**
 * Builder that creates a {@link RetryStrategy} that is configured with an exponential backoff and jitter, which
 * combines {@link TimeoutRetryStrategy} with {@link LengthBoundedSequence}, {@link RandomizedPositiveSequence} and
 * {@link GeometricSequence}.
 *
 * The default value for the geometric ratio is 2, which doubles the wait interval on each attempt. Retrying stops
 * once the maximum number of attempts or the maximum elapsed time is reached.
 *
 * The randomization factor specifies how much of the variation is conceded: each delay is picked between
 * delay * (1 - factor) and delay * (1 + factor).
 *
 * <pre>
 * {@code
 * 50 (initial interval)
 * 100 (initial interval * exponential factor)
 * 200 (100 * exponential factor)
 * ...
 * }
 * </pre>
 *
 * With a randomization factor of 0.1, the delay of 100 would be in between 90 and 110.
 */
public final class ExponentialBackoffAndJitterBuilder {
    /**
     * Shared rather than copied: getConfig and setConfig expose this object, so changes made
     * through either reach later builds.
     */
    private ExponentialBackoffAndJitterBuilderConfig config;

    public ExponentialBackoffAndJitterBuilder() {
        config = new ExponentialBackoffAndJitterBuilderConfig();
    }

    /**
     * Build a {@link RetryStrategy} based on this configuration anyOf {@link RetryStrategyChain}.
     *
     * <p>
     * <b>Caution</b>: <code>build()</code> infers its context type from the call site and casts the
     * strategy from {@link #newStrategy()} without checking it.
     *
     * @return a configured {@link RetryStrategy}.
     * @deprecated use {@link #newStrategy()} instead.
     */
    @Deprecated
    public <CONTEXT> RetryStrategy<CONTEXT> build() {
        // Unchecked cast. The object is still the RetryStrategy<Void> from newStrategy, whatever
        // CONTEXT the call site infers.
        return (RetryStrategy<CONTEXT>) newStrategy();
    }

    /**
     * Build a {@link RetryStrategy} based on the configuration anyOf {@link RetryStrategyChain}.
     *
     * @return a configured {@link RetryStrategy}.
     */
    public RetryStrategy<Void> newStrategy() {
        // Checked at build time rather than in withMaxAttempts, so an invalid count fails only
        // here.
        Preconditions.checkArgument(config.getMaxAttempts() >= 1,
                "At least one attempt (the first one) must be made.");

        // maxAttempts counts the first call. With the default 3, two retries are allowed; with 1,
        // none are.
        int retriesAllowedOnTopOfFirstAttempt = config.getMaxAttempts() - 1;

        // Base delays follow the geometric sequence, 50, 100, 200 with the defaults. Jitter wraps
        // the length bound, so the -1.0 stop value passes through unchanged. A randomization
        // factor outside [0,1) throws here.
        RandomizedPositiveSequence delaySequence = new RandomizedPositiveSequence(
                config.getRandomizationFactor(),
                new LengthBoundedSequence(
                        retriesAllowedOnTopOfFirstAttempt,
                        -1.0,
                        new GeometricSequence(
                                config.getInitialIntervalMillis(),
                                config.getGeometricRatio()
                        )
                )
        );

        // The deny-list link is placed ahead of the allow-list link, and the timeout comes last.
        return new RetryStrategyChain<>(
                new TransiencyRetryStrategy<Void>(
                        new DenyTransiencyStrategy(config.getUnrecoverableThrowables())
                ),
                new TransiencyRetryStrategy<Void>(
                        new AllowTransiencyStrategy(
                                config.getRecoverableThrowables(),
                                config.getRecoverableCauseThrowables()
                        )
                ),
                new TimeoutRetryStrategy<Void>(
                        config.getMaxWait(),
                        delaySequence
                )
        );
    }

    public ExponentialBackoffAndJitterBuilderConfig getConfig() {
        return config;
    }

    public void setConfig(ExponentialBackoffAndJitterBuilderConfig config) {
        // Replaces the whole configuration, including throwables added earlier through this
        // builder. A null config makes the next build throw.
        this.config = config;
    }
    /**
     * Set the recoverable throwables. Failures on additional throwables can be retried by adding them
     * to the recoverable throwables using {@code retryOn(Throwables)} or
     * {@code retryOnCause(Throwables)}.  Unrecoverable Throwables are recoverable throwables removed
     * via {@code throwOn(Throwables)}
     *
     * @param recoverable
     *            the throwables that will be retried
     * @return this builder
     */
    public ExponentialBackoffAndJitterBuilder retryOn(Class<? extends Throwable>... recoverable) {
        // Appends to the recoverable list. Calls accumulate, and the default list keeps
        // duplicates.
        config.addRecoverableThrowables(recoverable);
        return this;
    }

    /**
     * Set the recoverable throwables. Failures on additional throwables can be retried by adding them
     * to the recoverable throwables using {@code retryOn(Throwables)} or
     * {@code retryOnCause(Throwables)}.  Unrecoverable Throwables are recoverable throwables removed
     * via {@code throwOn(Throwables)}
     *
     * @param recoverable
     *            the throwables that will be retried
     * @return this builder
     */
    public ExponentialBackoffAndJitterBuilder retryOn(Class<? extends Throwable> recoverable) {
        // Fixed-arity overload, so it is chosen over the varargs form when exactly one class is
        // passed.
        config.addRecoverableThrowable(recoverable);
        return this;
    }

    /**
     * Set the recoverable throwables. Failures on additional throwables can be retried by adding them
     * to the recoverable throwables using {@code retryOn(Throwables)} or
     * {@code retryOnCause(Throwables)}.  Unrecoverable Throwables are recoverable throwables removed
     * via {@code throwOn(Throwables)}
     *
     * @param recoverable
     *            the throwables that will be retried
     * @return this builder
     */
    public ExponentialBackoffAndJitterBuilder retryOn(Collection<Class<? extends Throwable>> recoverable) {
        config.addRecoverableThrowables(recoverable);
        return this;
    }

    /**
     * Set a recoverable throwable. Failures on additional throwables can be retried by adding them
     * to the recoverable throwables using {@code retryOn(Throwables)} or
     * {@code retryOnCause(Throwables)}.  Unrecoverable Throwables are recoverable throwables removed
     * via {@code throwOn(Throwables)}
     *
     * @param recoverable
     *            the throwable that will be retried
     * @return this builder
     */
    public ExponentialBackoffAndJitterBuilder retryOnCause(Class<? extends Throwable> recoverable) {
        // Stored in a separate list from retryOn's, and handed to AllowTransiencyStrategy as the
        // cause list.
        config.addRecoverableCauseThrowable(recoverable);
        return this;
    }

    /**
     * Set the recoverable exceptions. Failures on additional exceptions can be retried by adding them
     * to the recoverable exceptions using {@code retryOn(Exceptions)} or
     * {@code retryOnCause(Exceptions)}.  Unrecoverable Exceptions are recoverable exceptions removed
     * via {@code throwOn(Exceptions)}
     *
     * @param recoverable
     *            the exceptions that will be retried
     * @return this builder
     */
    public ExponentialBackoffAndJitterBuilder retryOnCause(Collection<Class<? extends Throwable>> recoverable) {
        config.addRecoverableCauseThrowables(recoverable);
        return this;
    }

    /**
     * Set a recoverable exception. Failures on additional exceptions can be retried by adding them
     * to the recoverable exceptions using {@code retryOn(Exceptions)} or
     * {@code retryOnCause(Exceptions)}.  Unrecoverable Exceptions are recoverable exceptions removed
     * via {@code throwOn(Exceptions)}
     *
     * @param recoverable
     *            the exceptions that will be retried
     * @return this builder
     */
    public ExponentialBackoffAndJitterBuilder retryOnCause(Class<? extends Throwable>... recoverable) {
        config.addRecoverableCauseThrowables(recoverable);
        return this;
    }

    /**
     * Set the Throwables that will not be retried on and will propagate the exception on
     * instead.  Unrecoverable Throwables are recoverable Throwables removed via this method.
     * Recoverable Throwables can be specified using {@code retryOn(Throwables)} or
     * {@code retryOnCause(Throwables)}.
     *
     * @param unrecoverable
     *            the exceptions that will not be retried on
     * @return this builder
     */
    public ExponentialBackoffAndJitterBuilder throwOn(Class<? extends Throwable>... unrecoverable) {
        // Appends to the deny list. A class may sit in both the deny and recoverable lists, and
        // both lists are passed on as they are.
        config.addUnrecoverableThrowables(unrecoverable);
        return this;
    }

    /**
     * Set a single Throwable that will not be retried on and will propagate the exception on
     * instead.  Unrecoverable Throwables are recoverable Throwables removed via this method.
     * Recoverable Throwables can be specified using {@code retryOn(Throwables)} or
     * {@code retryOnCause(Throwables)}.
     *
     * @param unrecoverable
     *            the exceptions that will not be retried on
     * @return this builder
     */
    public ExponentialBackoffAndJitterBuilder throwOn(Class<? extends Throwable> unrecoverable) {
        config.addUnrecoverableThrowable(unrecoverable);
        return this;
    }

    /**
     * Set the Throwables that will not be retried on and will propagate the exception on
     * instead.  Unrecoverable Throwables are recoverable Throwables removed via this method.
     * Recoverable Throwables can be specified using {@code retryOn(Throwables)} or
     * {@code retryOnCause(Throwables)}.
     *
     * @param unrecoverable
     *            the exceptions that will not be retried on
     * @return this builder
     */
    public ExponentialBackoffAndJitterBuilder throwOn(Collection<Class<? extends Throwable>> unrecoverable) {
        config.addUnrecoverableThrowables(unrecoverable);
        return this;
    }

    /**
     * Set the initial number of milliseconds between retry attempts.
     *
     * @param initialIntervalMillis the initial number of milliseconds between retries; must be > 0.
     * @return this builder.
     *
     * @see GeometricSequence
     */
    public ExponentialBackoffAndJitterBuilder withInitialIntervalMillis(double initialIntervalMillis) {
        // Not validated here. The value goes straight into the config.
        config.setInitialIntervalMillis(initialIntervalMillis);
        return this;
    }

    /**
     * Set the exponential factor to increase the time between retries.
     *
     * @param geometricRatio the exponential factor; must be > 0.
     * @return this builder.
     *
     * @see GeometricSequence
     */
    public ExponentialBackoffAndJitterBuilder withExponentialFactor(double geometricRatio) {
        config.setGeometricRatio(geometricRatio);
        return this;
    }

    /**
     * Set the maximum number of attempts, including the first one.
     *
     * @param maxAttempts the number of attempts.
     * @return this builder.
     *
     * @see LengthBoundedSequence
     */
    public ExponentialBackoffAndJitterBuilder withMaxAttempts(int maxAttempts) {
        // Values below 1 are accepted here and rejected by newStrategy.
        config.setMaxAttempts(maxAttempts);
        return this;
    }

    /**
     * Set the maximum elapsed time, in milliseconds, before retrying stops.
     *
     *
     * @see TimeoutRetryStrategy
     *
     * @param maxWait the maximum wait.
     * @return this builder.
     */
    public ExponentialBackoffAndJitterBuilder withMaxElapsedTimeMillis(long maxWait) {
        config.setMaxWait(maxWait);
        return this;
    }

    /**
     * Set the randomization factor to add jitter.
     *
     * @param randomizationFactor the randomization factor; must be >= 0 && < 1.
     * @return this builder.
     *
     * @see RandomizedPositiveSequence
     */
    public ExponentialBackoffAndJitterBuilder withRandomizationFactor(double randomizationFactor) {
        // Checked only when newStrategy builds the RandomizedPositiveSequence. A negative value,
        // or one of 1.0 or more, throws there.
        config.setRandomizationFactor(randomizationFactor);
        return this;
    }
}
