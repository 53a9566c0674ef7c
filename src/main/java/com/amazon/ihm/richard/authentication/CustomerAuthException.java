package com.amazon.ihm.richard.authentication;

/**
 * Exception signalling a failure related to customer authentication.
 */
public class CustomerAuthException extends Exception {

    public CustomerAuthException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause so its stack trace survives.
     */
    public CustomerAuthException(String message, Throwable e) {
        super(message, e);
    }

}
