/*
 * Unchecked exception for denied access; its constructors pass nothing, a cause, or a message to
 * RuntimeException.
 */
package com.amazon.ihm.fence;

public class AccessDeniedException extends RuntimeException {

    public AccessDeniedException() {
        super();
    }

    public AccessDeniedException(Throwable e) {
        super(e);
    }

    public AccessDeniedException(String message) {
        super(message);
    }
}
