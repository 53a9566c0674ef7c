/*
 * Subtype of NonRetryableException, so handlers that catch that type also catch this one; its four
 * constructors pass message and cause straight to the parent.
 */
package com.amazon.ihm.fence;

public class NoValidTripException extends NonRetryableException {
    public NoValidTripException() { super(); }
    public NoValidTripException(Throwable cause) { super(cause); }
    public NoValidTripException(String message) { super(message); }
    public NoValidTripException(String message, Throwable cause) { super(message, cause); }
}
