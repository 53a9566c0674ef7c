/*
 * Calls AuthenticationManager.register off the main thread with the given activity and MAP
 * callback. The caller learns the result only through that callback, because the task itself
 * returns nothing.
 */
package com.amazon.ihm.richard.authentication;

import android.app.Activity;
import android.os.AsyncTask;

import com.amazon.identity.auth.device.api.Callback;

public class SignInTask extends AsyncTask<Void, Void, Void> {
    private final Activity activity;
    private final AuthenticationManager authenticationManager;
    private final Callback mapCallback;

    public SignInTask(final Activity activity, final AuthenticationManager authenticationManager, final Callback callback) {
        this.activity = activity;
        this.authenticationManager = authenticationManager;
        this.mapCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        authenticationManager.register(activity, mapCallback);
        return null;
    }
}
