/*
 * Signs out in three steps. On the main thread it first posts a SignOutEvent, then waits for the
 * MAP logout future on a worker thread. Back on the main thread it reports the result to the
 * callback. A user-initiated sign-out also clears cookies and restarts the app before onSuccess.
 * Both later steps do nothing if the activity is gone.
 */
package com.amazon.ihm.richard.authentication;

import android.app.Activity;
import android.os.AsyncTask;

import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.util.AndroidUtils;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronously performs MAP SDK sign out process.
 */
public class SignOutAsyncTask extends AsyncTask<Void, Void, Exception> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignOutAsyncTask.class);

    /**
     * A weak reference, so the task does not keep a destroyed activity alive. Each step that needs
     * the activity checks it again.
     */
    private final WeakReference<Activity> activityWeakReference;
    private final EventBus eventBus;
    private final AuthenticationManager authenticationManager;
    private final Callback signOutCallback;
    private final boolean userInitiated;

    public SignOutAsyncTask(final Activity activity, final EventBus eventBus, final AuthenticationManager authenticationManager, final Callback signOutCallback) {
        this(activity, eventBus, authenticationManager, signOutCallback, true);
    }

    public SignOutAsyncTask(final Activity activity, final EventBus eventBus, final AuthenticationManager authenticationManager,
                            final Callback signOutCallback, final boolean userInitiated) {
        this.activityWeakReference = new WeakReference<>(activity);

        this.eventBus = eventBus;
        this.authenticationManager = authenticationManager;
        this.signOutCallback = signOutCallback;
        this.userInitiated = userInitiated;
    }

    @Override
    protected void onPreExecute() {
        // communicate a sign out event to the rest of the app
        eventBus.post(new Events.SignOutEvent());
    }

    @Override
    protected Exception doInBackground(final Void... voids) {
        final Activity activity = activityWeakReference.get();

        // If the activity is already invalid, logout is skipped and null comes back. onPostExecute
        // then sees the invalid activity and returns without calling the callback.
        if (!AndroidUtils.isActivityValid(activity)) {
            return null;
        }

        try {
            // sign out with MAP SDK
            authenticationManager.logout().get();

            return null;
        } catch (final Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(final Exception result) {
        final Activity activity = activityWeakReference.get();

        if (!AndroidUtils.isActivityValid(activity)) {
            return;
        }

        if (result != null) {
            signOutCallback.onException(result);
        } else {
            LOGGER.info("Sign out succeeded");

            // When userInitiated is false, cookies stay and the app does not restart, but
            // onSuccess is still called.
            if (userInitiated) {
                AndroidUtils.removeAllCookies();
                postSignOutSuccess(activity);
            }

            signOutCallback.onSuccess();
        }
    }

    /**
     * Overridable hook that runs after cookies are cleared. By default it restarts the application
     * from the given activity.
     */
    protected void postSignOutSuccess(final Activity activity) {
        AndroidUtils.restartApplication(activity);
    }
}
