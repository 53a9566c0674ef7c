/*
 * Sends one notification-status request through the fence client on an AsyncTask background thread
 * and reports the result to a callback. doInBackground stores any exception instead of throwing
 * it. onPostExecute, which AsyncTask runs on the main thread afterwards, then calls exactly one of
 * onSuccess or onException.
 */
package com.amazon.ihm.richard.notification;

import android.os.AsyncTask;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.SetNotificationStatusInput;

public class SetNotificationStatusTask extends AsyncTask<Void, Void, Void> {

    private final FenceClient fenceClient;

    private final SetNotificationStatusCallback callback;

    /**
     * This field is written on the background thread and read in onPostExecute; AsyncTask orders
     * these two steps, so no extra locking is used.
     */
    private Exception exception;

    private final SetNotificationStatusInput input;

    public SetNotificationStatusTask(FenceClient fenceClient,
                                     SetNotificationStatusInput input,
                                     SetNotificationStatusCallback callback) {
        this.fenceClient = fenceClient;
        this.input = input;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            fenceClient.newSetNotificationStatusCall()
                    .call(input);
        } catch (Exception e) {
            exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        if (exception != null) {
            callback.onException(exception);
        } else {
            callback.onSuccess();
        }
    }

    public static interface SetNotificationStatusCallback {
        void onSuccess();

        void onException(Exception exception);
    }
}
