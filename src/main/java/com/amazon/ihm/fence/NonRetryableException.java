/*
 * Unchecked base exception whose subclasses, such as NoValidTripException, can be caught together;
 * each constructor forwards its message and cause to RuntimeException.
 */
package com.amazon.ihm.fence;

public class NonRetryableException extends RuntimeException {
    public NonRetryableException() { super(); }
    public NonRetryableException(Throwable cause) { super(cause); }
    public NonRetryableException(String message) { super(message); }
    public NonRetryableException(String message, Throwable cause) { super(message, cause); }
}
