package com.amazon.ihm.richard.util;

/**
 * Exception that is thrown when the application tries to perform an action that requires location permission
 * when the application does not have the necessary permissions.
 */
public class NoLocationPermissionException extends RuntimeException {

    /**
     * Constructor for a NoLocationPermissionException with a given message.
     *
     * @param message - the message describing what went wrong.
     */
    public NoLocationPermissionException(final String message) {
        // Unchecked. LocationManager catches it when starting updates and hands it to observers as
        // the error.
        super(message);
    }

}
