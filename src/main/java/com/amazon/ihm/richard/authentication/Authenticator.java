package com.amazon.ihm.richard.authentication;

import android.app.Activity;

/**
 * Interface for local (on-device) customer authentication.
 */
public interface Authenticator {

    /**
     * Initiate authentication using this method.
     * Must be called from the main thread. Callbacks will be on the main thread.
     */
    void authenticate(Activity activity, AuthenticatorCallback callback, boolean displayEnabledAuthText);

    /**
     * Clean up any resources.
     */
    public void cleanup();
}
