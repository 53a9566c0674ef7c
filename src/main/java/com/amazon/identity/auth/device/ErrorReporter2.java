package com.amazon.identity.auth.device;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;

/**
 * Answers a Callback with an error bundle that holds an AccountManager error code and message.
 */
final class ErrorReporter2 {

    private ErrorReporter2() {
    }

    /**
     * @param errorCode an AccountManager.ERROR_CODE_* value
     */
    static void reportError(final Callback callback, final int errorCode, final String errorMessage) {
        if (callback == null) {
            return;
        }
        final Bundle error = new Bundle();
        error.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
        error.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
        callback.onError(error);
    }
}
