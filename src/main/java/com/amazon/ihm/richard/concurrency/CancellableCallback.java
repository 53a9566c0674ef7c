package com.amazon.ihm.richard.concurrency;

/**
 * ExceptionHandlingAsyncTask calls exactly one of these three methods per run that ends or is
 * cancelled.
 */
public interface CancellableCallback<V> extends ValueCallback<V> {

    /**
     * Called when the task is cancelled.
     */
    void onCancel();
}
