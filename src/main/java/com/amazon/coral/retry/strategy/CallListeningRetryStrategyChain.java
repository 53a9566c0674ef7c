/*
 * Lets one object serve as both call listener and retry strategy, passing call events to the
 * listener and delay decisions to the delegate, each unchanged.
 */
package com.amazon.coral.retry.strategy;

import com.amazon.coral.retry.CallListener;
import com.amazon.coral.retry.RetryContext;
import com.amazon.coral.retry.RetryStrategy;

/**
 * Delegates retry decisions to an underlying {@link RetryStrategy} and call events to an underlying
 * {@link CallListener}.
 */
public class CallListeningRetryStrategyChain<CONTEXT> implements CallListener, RetryStrategy<CONTEXT> {
    private final RetryStrategy<CONTEXT> delegate;
    private final CallListener callListener;

    /**
     * The listener comes first. AdaptiveRetryStrategyBuilder passes the same adaptive strategy as
     * the listener and as the last link of the delegate chain, so one quota sees both events and
     * decisions.
     */
    public CallListeningRetryStrategyChain(final CallListener callListener, final RetryStrategy<CONTEXT> delegate) {
        this.delegate = delegate;
        this.callListener = callListener;
    }

    @Override
    public void onSuccess(final RetryContext ctx) {
        callListener.onSuccess(ctx);
    }

    @Override
    public void onAttemptBegin(final RetryContext ctx) {
        callListener.onAttemptBegin(ctx);
    }

    @Override
    public long nextDelayMillis(final long startTimeMillis, final int failedAttempts, final Exception cause, final CONTEXT ctx) {
        return delegate.nextDelayMillis(startTimeMillis, failedAttempts, cause, ctx);
    }
}
