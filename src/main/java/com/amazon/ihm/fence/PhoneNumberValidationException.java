package com.amazon.ihm.fence;

/**
 * Supposed to be thrown when a phone number does not seem to be a valid phone number.
 */
public class PhoneNumberValidationException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. The no-arg form leaves both message and cause
     * null.
     */
    public PhoneNumberValidationException() {
    }

    public PhoneNumberValidationException(final Throwable cause) {
        super(cause);
    }

    public PhoneNumberValidationException(final String s) {
        super(s);
    }
}
