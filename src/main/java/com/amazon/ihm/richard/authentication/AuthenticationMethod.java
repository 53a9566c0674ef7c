package com.amazon.ihm.richard.authentication;

/**
 * The different authentication methods.
 */
public enum AuthenticationMethod {
    /**
     * Carried in Events.AuthenticationResult; FingerprintAuthenticator ignores any result whose
     * method is not FINGERPRINT.
     */
    PASSWORD,
    FINGERPRINT,
    PIN
}
