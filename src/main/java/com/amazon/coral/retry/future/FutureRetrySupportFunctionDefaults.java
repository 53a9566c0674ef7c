package com.amazon.coral.retry.future;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * This class contains default methods for the {@link FutureRetrySupportFunction} interface.
 */
public final class FutureRetrySupportFunctionDefaults {

    /**
     * Default method for the {@link FutureRetrySupportFunction#apply(Object)} method.
     * @param self the function object
     * @param t the input parameter
     * @param <I> input
     * @param <O> output
     * @return the output
     */
    public static <I, O> Future<O> defaultApply(
            FutureRetrySupportFunction<I, O, ?> self, I t) {
        return self.apply(t);
    }

    /**
     * Default method for the {@link FutureRetrySupportFunction#getRetryingFunction(com.amazon.coral.retry.future.AdapterRetryParams)} method.
     * @param self the function object
     * @param <I> input
     * @param <O> output
     * @return the output
     */
    public static <I, O, C> Function<I, CompletableFuture<O>> defaultGetRetryingFunction(
            final FutureRetrySupportFunction<I, O, C> self, final AdapterRetryParams<O, C> retryParams) {
        // As in the CompletableFuture variant, one RetryingCompletableFuture is created per input,
        // all sharing the timer held in retryParams.
        return new Function<I, CompletableFuture<O>>() {
            @Override
            public CompletableFuture<O> apply(final I t) {
                return new RetryingCompletableFuture<C, O>(retryParams.getStrategy(), retryParams.getContext(),
                        retryParams.getTimer(), new Supplier<CompletableFuture<O>>() {
                    @Override
                    public CompletableFuture<O> get() {
                        // Each attempt calls self.apply for a new Future and converts it with the
                        // adapter. The adapter is never null here because
                        // AdapterRetryParams.Builder.build() rejects a missing one.
                        return retryParams.getFutureAdapter().adapt(self.apply(t));
                    }
                });
            }
        };
    }

    private FutureRetrySupportFunctionDefaults() {}
}
