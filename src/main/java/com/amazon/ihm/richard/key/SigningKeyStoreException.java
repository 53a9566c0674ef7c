/*
 * Checked exception for key generation, loading or deletion failures, keeping the cause.
 */
package com.amazon.ihm.richard.key;

public class SigningKeyStoreException extends Exception {
    public SigningKeyStoreException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
