package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/**
 * The service answered with a status in [500, 600); the call may be retried.
 */
public class InternalServerErrorException extends MobileWeblabException {
    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(final String message) {
        super(message);
    }
}
