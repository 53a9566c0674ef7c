package com.amazon.ihm.richard.concurrency;

/**
 * An exception that {@link ExceptionHandlingAsyncTask} uses to signal to its implementation that it has been cancelled.
 */
public class CancelledException extends RuntimeException {
}
