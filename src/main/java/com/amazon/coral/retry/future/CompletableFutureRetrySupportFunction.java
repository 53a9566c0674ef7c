package com.amazon.coral.retry.future;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * This type allows functions to return a new {@link java.util.function.Function}
 * that can be wrapped by a retry policy.
 */
public interface CompletableFutureRetrySupportFunction<I, O, C> extends Function<I, CompletableFuture<O>> {

    /**
     * Apply a function, providing the input parameter.
     * @param t the input parameter
     * @return the function output
     */
    @Override
    CompletableFuture<O> apply(I t);

    /**
     * Returns a function that can be wrapped by behaviors such as retry.
     * @return the function
     */
    Function<I, CompletableFuture<O>> getRetryingFunction(BasicRetryParams<C> retryParams);

}
