/*
 * NonRetryableException subtype that callers can catch on its own; the four constructors forward
 * nothing, a cause, a message, or a message with a cause.
 */
package com.amazon.ihm.fence;

public class BagsPurchaseNotSupportedException extends NonRetryableException {

    public BagsPurchaseNotSupportedException() {
        super();
    }

    public BagsPurchaseNotSupportedException(Throwable e) {
        super(e);
    }

    public BagsPurchaseNotSupportedException(String message) {
        super(message);
    }

    public BagsPurchaseNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
