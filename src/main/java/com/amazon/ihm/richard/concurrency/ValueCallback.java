package com.amazon.ihm.richard.concurrency;

/**
 * Parent of CancellableCallback; onSuccess receives null when the producing task returns null.
 */
public interface ValueCallback<V> {

    /**
     * Called when processing completes successfully.
     *
     * @param result the result of the processing task
     */
    void onSuccess(V result);

    /**
     * Called when an exception occurs during processing.
     *
     * @param error the error that occurred during processing
     */
    void onException(Exception error);
}
