package com.amazon.ihm.richard.concurrency;

/**
 * The outcome of a background load: either its result or the exception that ended it.
 *
 * @param <T> the result type
 * @see ExceptionHandlingAsyncTaskLoader
 */
public class AsyncTaskResult<T> {

    private final T result;
    private final Exception error;

    /**
     * A successful load; the result may be null.
     */
    public AsyncTaskResult(final T result) {
        this.result = result;
        this.error = null;
    }

    /**
     * A failed load.
     */
    public AsyncTaskResult(final Exception error) {
        this.result = null;
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    /**
     * @return the exception that ended the load, or null if it succeeded
     */
    public Exception getError() {
        return error;
    }
}
