// Stand-in for com.amazon.weblab.mobile.model.MobileWeblabException of the weblab client library (not served).
package com.amazon.weblab.mobile.model;

/**
 * A weblab call or the client's storage failed.
 */
public class MobileWeblabException extends Exception {
    private static final long serialVersionUID = 1L;

    public MobileWeblabException(final String message) {
        super(message);
    }

    public MobileWeblabException(final Throwable cause) {
        super(cause);
    }

    public MobileWeblabException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
