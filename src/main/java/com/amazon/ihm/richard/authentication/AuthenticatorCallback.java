package com.amazon.ihm.richard.authentication;

/**
 * Callback for authentication. Each method will be called on the Main Thread.
 */
public interface AuthenticatorCallback {
    /**
     * FingerprintAuthenticator calls exactly one of these per matching result, after unregistering
     * itself.
     */
    void onCancel();
    void onSuccess();
    void onFailure(Exception exception);
}
