package com.amazon.coral.retry;

/**
 * Decides, after a failed attempt, whether another attempt is made and how long to wait first.
 *
 * @param <CONTEXT> the type of the extra information handed to the strategy with each call.
 */
public interface RetryStrategy<CONTEXT> {

    /**
     * @param startTimeMillis the wall-clock time, in epoch milliseconds, at which the first attempt
     *            began.
     * @param failedAttempts the number of attempts that have failed so far, 1 after the first.
     * @param cause the exception the last attempt failed with.
     * @param ctx the context of the call; may be null.
     * @return the number of milliseconds to wait before the next attempt, or a negative value
     *         (-1) to stop retrying.
     */
    long nextDelayMillis(long startTimeMillis, int failedAttempts, Exception cause, CONTEXT ctx);
}
