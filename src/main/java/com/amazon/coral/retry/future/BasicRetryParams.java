package com.amazon.coral.retry.future;

import com.amazon.coral.retry.RetryStrategy;

import java.util.Timer;

/**
 * The parameters to include for retry operations of {@link java.util.concurrent.CompletableFuture}s.
 *
 * See also {@link AdapterRetryParams}.
 *
 * @param <C> context
 */
public final class BasicRetryParams<C> {

    private RetryStrategy<C> strategy;
    private C context;
    private Timer timer;

    private BasicRetryParams(final RetryStrategy<C> strategy, final C context, final Timer timer) {
        this.strategy = strategy;
        this.context = context;
        this.timer = timer;
    }

    /**
     * Creator method
     * @param strategy
     * @return instance of the class
     */
    public static <C> BasicRetryParams<C> of(final RetryStrategy<C> strategy) {
        // Each call starts a new Timer thread, since the fresh builder has no timer.
        return builder(strategy).build();
    }

    /**
     * Parameterized builder producer
     * @param strategy
     * @return the builder
     */
    public static <C> Builder<C> builder(final RetryStrategy<C> strategy) {
        return new Builder<C>(strategy);
    }

    /**
     * @return the strategy to use
     */
    public RetryStrategy<C> getStrategy() {
        return strategy;
    }

    /**
     * @return the timer to use
     */
    public Timer getTimer() {
        return timer;
    }

    /**
     * @return the context
     */
    public C getContext() {
        return context;
    }

    /**
     * Java builder pattern - builder to create instances of {@link BasicRetryParams}
     */
    public static class Builder<C> {

        private C context;
        private Timer timer;
        private RetryStrategy<C> strategy;

        private Builder(final RetryStrategy<C> strategy) {
            this.strategy = strategy;
        }

        /**
         * Sets the strategy to use
         * @param strategy
         *   must not be null when building
         * @return builder
         */
        public Builder<C> strategy(final RetryStrategy<C> strategy) {
            this.strategy = strategy;
            return this;
        }

        /**
         * Sets the context passed to the retry strategy
         * @param context
         * @return builder
         */
        public Builder<C> context(final C context) {
            this.context = context;
            return this;
        }

        /**
         * Sets the timer to use
         * @param timer
         *   a daemon timer is created when none is set
         * @return builder
         */
        public Builder<C> timer(final Timer timer) {
            this.timer = timer;
            return this;
        }

        /**
         * Creates the object
         * @return a new instance of the final object
         */
        public BasicRetryParams<C> build() {
            // Checked only here: the constructor and strategy(null) both accept null.
            checkState(strategy != null, "A retry strategy is mandatory in the retry params.");
            if (this.timer == null) {
                // A daemon thread, so pending retries do not keep the JVM alive. The timer is
                // stored back in the builder, so later build() calls from the same builder share
                // it instead of starting another thread.
                this.timer = new Timer("CoralRetry", true);
            }
            return new BasicRetryParams<C>(this.strategy, this.context, this.timer);
        }

        //
        // STATIC UTILS
        //
        private static void checkState(boolean condition, String message) {
            if (!condition) {
                throw new IllegalStateException(message);
            }
        }
    }
}
