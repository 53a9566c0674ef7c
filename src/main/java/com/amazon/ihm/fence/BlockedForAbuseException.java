/*
 * NonRetryableException subtype; its constructors forward nothing, a cause, a message, or a
 * message with a cause to the superclass.
 */
package com.amazon.ihm.fence;

public class BlockedForAbuseException extends NonRetryableException {

    public BlockedForAbuseException() {
        super();
    }

    public BlockedForAbuseException(Throwable e) {
        super(e);
    }

    public BlockedForAbuseException(String message) {
        super(message);
    }

    public BlockedForAbuseException(String message, Throwable cause) {
        super(message, cause);
    }
}
