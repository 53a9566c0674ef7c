package com.amazon.ihm.richard.deeplinking;

/**
 * This exception is thrown when ever deep linking fails to present destination to the user, for any
 * reason. Could be because of missing data, corrupt data or lack of support.
 */
public class DeepLinkValidationException extends Exception {
    /**
     * The cause carries the specific failure. The message becomes the cause's toString().
     */
    public DeepLinkValidationException(Throwable t) {
        super(t);
    }
}
