package com.amazon.ihm.richard.concurrency;

/**
 * Success carries no value here, unlike ValueCallback.onSuccess.
 */
public interface Callback {
    /**
     * Called when an exception occurs while performing an asynchronous task.
     *
     * @param error the exception
     */
    void onException(Exception error);

    /**
     * Called when an asynchronous task completes successfully.
     */
    void onSuccess();
}
