package com.amazon.coral.retry.future;

import com.amazon.coral.future.CompletableFutureAdapter;
import com.amazon.coral.retry.RetryStrategy;

import java.util.Timer;

/**
 * The parameters to include for retry operations of {@link java.util.concurrent.CompletableFuture}s
 * coming from {@link java.util.concurrent.Future}s, where an adapter is mandatory.
 *
 * See also {@link BasicRetryParams}.
 *
 * @param <O> output type of the completable future
 * @param <C> context
 */
public final class AdapterRetryParams<O, C> {

    private CompletableFutureAdapter<O> futureAdapter;
    /**
     * Holds strategy, context and timer. The timer is already set, because
     * BasicRetryParams.Builder.build() creates one when none was given.
     */
    private BasicRetryParams<C> basicRetryParams;

    private AdapterRetryParams(final BasicRetryParams<C> basicRetryParams,
                               final CompletableFutureAdapter<O> futureAdapter) {
        this.futureAdapter = futureAdapter;
        this.basicRetryParams = basicRetryParams;
    }

    /**
     * Creator method
     * @param strategy
     * @return instance of the class
     */
    public static <O, C> AdapterRetryParams<O, C> of(final RetryStrategy<C> strategy,
                                                  final CompletableFutureAdapter<O> futureAdapter) {
        // Each call uses a fresh builder with no timer, so each call starts a new daemon Timer
        // thread.
        return builder(strategy, futureAdapter).build();
    }

    /**
     * Parameterized builder producer
     * @param strategy
     * @return the builder
     */
    public static <O, C> Builder<O, C> builder(final RetryStrategy<C> strategy,
                                               final CompletableFutureAdapter<O> futureAdapter) {
        return new Builder<O, C>(strategy, futureAdapter);
    }

    /**
     * @return the strategy to use
     */
    public RetryStrategy<C> getStrategy() {
        return basicRetryParams.getStrategy();
    }

    /**
     * @return the timer to use
     */
    public Timer getTimer() {
        return basicRetryParams.getTimer();
    }

    /**
     * @return the context
     */
    public C getContext() {
        return basicRetryParams.getContext();
    }

    /**
     * @return the future adapter
     */
    public CompletableFutureAdapter<O> getFutureAdapter() {
        return futureAdapter;
    }

    /**
     * Java builder pattern - builder to create instances of
     * {@link AdapterRetryParams}
     */
    public static class Builder<O, C> {

        private BasicRetryParams.Builder<C> basicRetryParams;
        private CompletableFutureAdapter<O> futureAdapter;

        private Builder(final RetryStrategy<C> strategy,
                        final CompletableFutureAdapter<O> futureAdapter) {
            // Strategy, context and timer live in a BasicRetryParams.Builder, so both parameter
            // types apply the same null checks and timer default.
            this.basicRetryParams = BasicRetryParams.builder(strategy);
            this.futureAdapter = futureAdapter;
        }

        /**
         * Sets the strategy to use
         * @param strategy
         * @return builder
         */
        public Builder<O, C> strategy(final RetryStrategy<C> strategy) {
            this.basicRetryParams.strategy(strategy);
            return this;
        }

        /**
         * Sets the future adapter
         * @param futureAdapter
         * @return builder
         */
        public Builder<O, C> futureAdapter(final CompletableFutureAdapter<O> futureAdapter) {
            this.futureAdapter = futureAdapter;
            return this;
        }

        /**
         * Sets the context passed to the retry strategy
         * @param context
         * @return builder
         */
        public Builder<O, C> context(final C context) {
            this.basicRetryParams.context(context);
            return this;
        }

        /**
         * Sets the timer to use
         * @param timer
         * @return builder
         */
        public Builder<O, C> timer(final Timer timer) {
            this.basicRetryParams.timer(timer);
            return this;
        }

        /**
         * Creates the object
         * @return a new instance of the final object
         */
        public AdapterRetryParams<O, C> build() {
            // Checked before the basic params are built. A missing adapter is reported first even
            // when the strategy is also null.
            checkState(futureAdapter != null, "A future adapter is mandatory in the retry params.");
            // The nested build() throws IllegalStateException on a null strategy and creates a
            // timer if none was set. Repeated builds from this builder reuse that timer.
            return new AdapterRetryParams<>(this.basicRetryParams.build(),
                    this.futureAdapter);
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
