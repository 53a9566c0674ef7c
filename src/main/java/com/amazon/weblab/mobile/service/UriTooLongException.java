package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/**
 * The request URI is too long, as found by the client before sending or reported by the service
 * (414). Retrying doesn't help.
 */
public class UriTooLongException extends MobileWeblabException {
    private static final long serialVersionUID = 1L;

    private final int mUriLength;

    public UriTooLongException(final String message, final int uriLength) {
        super(message + " (" + uriLength + " characters)");
        mUriLength = uriLength;
    }

    public int getUriLength() {
        return mUriLength;
    }
}
