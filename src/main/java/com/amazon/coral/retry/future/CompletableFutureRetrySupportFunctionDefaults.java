package com.amazon.coral.retry.future;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * This class contains default methods for the {@link CompletableFutureRetrySupportFunction} interface.
 */
public final class CompletableFutureRetrySupportFunctionDefaults {

    /**
     * Default method for the {@link CompletableFutureRetrySupportFunction#apply(Object)} method.
     * @param self the function object
     * @param t the input parameter
     * @param <I> input
     * @param <O> output
     * @return the output
     */
    public static <I, O> CompletableFuture<O> defaultApply(
            CompletableFutureRetrySupportFunction<I, O,?> self, I t) {
        return self.apply(t);
    }

    /**
     * Default method for the {@link CompletableFutureRetrySupportFunction#getRetryingFunction(BasicRetryParams)} method.
     * @param self the function object
     * @param <I> input
     * @param <O> output
     * @return the output
     */
    public static <I, O, C> Function<I, CompletableFuture<O>> defaultGetRetryingFunction(
            final CompletableFutureRetrySupportFunction<I, O, C> self, final BasicRetryParams<C> retryParams) {
        // Each application of the returned function starts its own RetryingCompletableFuture.
        // Strategy, context and timer come from retryParams, so all calls share one timer.
        return new Function<I, CompletableFuture<O>>() {
            @Override
            public CompletableFuture<O> apply(final I t) {
                return new RetryingCompletableFuture<C, O>(retryParams.getStrategy(), retryParams.getContext(),
                        retryParams.getTimer(), new Supplier<CompletableFuture<O>>() {
                    @Override
                    public CompletableFuture<O> get() {
                        // Calls self.apply again each time the supplier is asked, so every attempt
                        // gets a new future rather than reusing a completed one.
                        return self.apply(t);
                    }
                });
            }
        };
    }

    private CompletableFutureRetrySupportFunctionDefaults() {}

}
