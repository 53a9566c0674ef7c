package com.amazon.coral.retry;

import java.util.concurrent.Callable;

/**
 * Calls a {@link Callable} until it succeeds or its {@link RetryStrategy} says stop. Between
 * attempts it sleeps, on the calling thread, for the delay the strategy returns. When the strategy
 * returns a negative value, the exception of the last attempt is thrown.
 *
 * @param <T> the result type of the callable.
 */
public class RetryingCallable<T> implements Callable<T> {

    private final RetryStrategy<Object> retryStrategy;
    private final Callable<T> callable;
    private final Object context;

    /**
     * Calls the strategy with a null context.
     */
    public <CONTEXT> RetryingCallable(final RetryStrategy<CONTEXT> retryStrategy, final Callable<T> callable) {
        this(retryStrategy, callable, null);
    }

    /**
     * @param context handed to the strategy after each failure. When it is a {@link RetryContext}
     *            and the strategy is a {@link CallListener}, the strategy is also told when each
     *            attempt begins and when the call succeeds.
     */
    @SuppressWarnings("unchecked")
    public <CONTEXT> RetryingCallable(final RetryStrategy<CONTEXT> retryStrategy, final Callable<T> callable,
            final CONTEXT context) {
        if (retryStrategy == null || callable == null) {
            throw new NullPointerException("A retry strategy and a callable are required");
        }
        // The constructor's type parameter ties the context to the strategy, so the strategy is
        // only ever called with a context of its own type.
        this.retryStrategy = (RetryStrategy<Object>) retryStrategy;
        this.callable = callable;
        this.context = context;
    }

    @Override
    public T call() throws Exception {
        final long startTimeMillis = System.currentTimeMillis();
        final CallListener callListener = getCallListener();
        int failedAttempts = 0;
        while (true) {
            if (callListener != null) {
                callListener.onAttemptBegin((RetryContext) context);
            }
            try {
                final T result = callable.call();
                if (callListener != null) {
                    callListener.onSuccess((RetryContext) context);
                }
                return result;
            } catch (Exception e) {
                failedAttempts++;
                final long delayMillis = retryStrategy.nextDelayMillis(startTimeMillis, failedAttempts, e, context);
                if (delayMillis < 0) {
                    throw e;
                }
                if (delayMillis > 0) {
                    Thread.sleep(delayMillis);
                }
            }
        }
    }

    private CallListener getCallListener() {
        if (retryStrategy instanceof CallListener && context instanceof RetryContext) {
            return (CallListener) retryStrategy;
        }
        return null;
    }
}
