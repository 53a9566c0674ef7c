/*
 * Unchecked exception carrying an optional message or cause, so code that throws it need not
 * declare it.
 */
package com.amazon.ihm.fence;

public class InvalidReceiptEditException extends RuntimeException {
    public InvalidReceiptEditException() {}
    public InvalidReceiptEditException(Throwable cause) { super(cause); }
    public InvalidReceiptEditException(String message) { super(message); }
}
