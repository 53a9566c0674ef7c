/*
 * Turns an AccountManager future into a Callback reply. A subclass's onResult receives the result,
 * and failures from getResult are mapped to numeric codes and passed to
 * ErrorReporter2.reportError.
 */
package com.amazon.identity.auth.device;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import com.amazon.identity.auth.device.api.Callback;

import java.io.IOException;

public abstract class FutureResultCallback<T> implements AccountManagerCallback<T> {
    private final Callback callback;

    public FutureResultCallback(Callback callback) {
        this.callback = callback;
    }

    protected abstract void onResult(Callback callback, T result);

    @Override
    public void run(AccountManagerFuture<T> future) {
        String errorMessage = null;
        // Mapping: cancellation gives 4, IOException gives 3, and IllegalArgumentException or
        // AuthenticatorException gives 5.
        int errorCode = 5;
        try {
            onResult(this.callback, future.getResult());
            // Returning here skips error reporting. If onResult itself throws
            // IllegalArgumentException, that is also caught and reported with code 5.
            return;
        } catch (IllegalArgumentException e) {
            errorCode = 5;
            errorMessage = e.getMessage();
        } catch (OperationCanceledException e2) {
            errorCode = 4;
            errorMessage = e2.getMessage();
        } catch (AuthenticatorException e3) {
            errorCode = 5;
            errorMessage = e3.getMessage();
        } catch (IOException e4) {
            errorCode = 3;
            errorMessage = e4.getMessage();
        }
        ErrorReporter2.reportError(this.callback, errorCode, errorMessage);
    }
}
