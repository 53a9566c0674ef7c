/*
 * Fingerprint fallback that reports no support. All three capability checks return false, and
 * every authentication request fails at once through the handler's onAuthenticationError with code
 * 0.
 */
package com.amazon.ihm.richard.authentication;

import android.annotation.TargetApi;

/**
 * Fingerprint manager used when fingerprint authentication is not supported.
 */

public class UnsupportedFingerprintManager implements FingerprintManagerInterface {

    @Override
    @TargetApi(23)
    public void authenticateFingerprint(FingerprintActivity.FingerprintHandler handler) {
        handler.onAuthenticationError(0, "Fingerprint not supported");
    }

    @Override
    public boolean isFingerprintAllowed() {
        return false;
    }

    @Override
    public boolean isFingerprintSetup() {
        return false;
    }

    @Override
    public boolean isFingerprintSupported() {
        return false;
    }
}
