package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/**
 * The service throttled the client (429); the call is not retried.
 */
public class ThrottledServiceCallException extends MobileWeblabException {
    private static final long serialVersionUID = 1L;

    public ThrottledServiceCallException(final String message) {
        super(message);
    }
}
