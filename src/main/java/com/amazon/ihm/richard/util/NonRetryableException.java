package com.amazon.ihm.richard.util;

/**
 * An Exception representing some failure that is not related to transient network issues and
 * thus will not be helped by retrying exclusively.
 */
public class NonRetryableException extends Exception {

    public NonRetryableException() {
        super();
    }

    public NonRetryableException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause while marking the failure as one that retrying will not fix.
     */
    public NonRetryableException(String message, Throwable cause) {
        super(message, cause);
    }
}
