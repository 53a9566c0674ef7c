/*
 * Unchecked exception signalling that the caller must authenticate again. It can be built empty,
 * with a wrapped cause or with a message.
 */
package com.amazon.ihm.fence;

public class ReauthenticationRequiredException extends RuntimeException {
    public ReauthenticationRequiredException() {
    }

    public ReauthenticationRequiredException(final Throwable cause) {
        super(cause);
    }

    public ReauthenticationRequiredException(final String s) {
        super(s);
    }
}
