package com.amazon.coral.retry;

/**
 * Told about the attempts of a call, for strategies that keep state per {@link RetryContext}.
 */
public interface CallListener {

    /**
     * Called before each attempt, the first one included.
     */
    void onAttemptBegin(RetryContext ctx);

    /**
     * Called once, after the attempt that succeeded.
     */
    void onSuccess(RetryContext ctx);
}
