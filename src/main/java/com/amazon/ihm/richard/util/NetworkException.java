package com.amazon.ihm.richard.util;

/**
 * The exception representing any exception that has a network issue as its underlying logic.
 */
public class NetworkException extends Exception {

    /**
     * Form without a message; the type alone marks the network cause.
     */
    public NetworkException() {
        super();
    }

    public NetworkException(final String message) {
        super(message);
    }
}
