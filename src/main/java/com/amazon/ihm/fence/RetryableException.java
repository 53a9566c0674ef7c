package com.amazon.ihm.fence;

/**
 * Exception that indicates that a given action has failed but should be retried.
 */
public class RetryableException extends RuntimeException {
    /**
     * Unchecked, so callers must catch this type explicitly to act on it.
     */
    public RetryableException() {
    }

    public RetryableException(final Throwable cause) {
        super(cause);
    }

    public RetryableException(final String s) {
        super(s);
    }
}
