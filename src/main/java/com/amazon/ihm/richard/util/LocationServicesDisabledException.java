package com.amazon.ihm.richard.util;

/**
 * Exception that is thrown when the application tries to perform an action that requires location services
 * being available when location services are disabled.
 */
public class LocationServicesDisabledException extends RuntimeException {

    /**
     * Constructor for a LocationServicesDisabledException with a given message
     *
     * @param message - the message
     */
    public LocationServicesDisabledException(final String message) {
        // Unchecked. LocationManager catches it when starting updates and passes it to observers.
        super(message);
    }
}
