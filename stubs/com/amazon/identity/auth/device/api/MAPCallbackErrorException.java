// Stand-in for the sign-in library's MAPCallbackErrorException (com.amazon.identity.auth.device.api, not served by any registry): a sign-in call answered with an error bundle.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

/**
 * Thrown by {@link MAPFuture#get()} when the call was answered with an error. Unchecked, since
 * {@link java.util.concurrent.Future#get()} declares no other checked exception.
 */
public class MAPCallbackErrorException extends RuntimeException {
    private final Bundle errorBundle;

    public MAPCallbackErrorException(final Bundle errorBundle) {
        super(errorBundle == null ? null : errorBundle.getString(LocalAccountStore.KEY_ERROR_MESSAGE));
        this.errorBundle = errorBundle;
    }

    public Bundle getErrorBundle() {
        return errorBundle;
    }
}
