package com.amazon.ihm.richard.notification;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps the FirebaseInstanceId class.
 */
public class FirebaseInstanceIdWrapper {
    /**
     * The instance is fetched when the wrapper is constructed, so Firebase must already be
     * initialised by then.
     */
    private final FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();

    /**
     * Synchronously gets a token from the Firebase instance.
     *
     * @return Token
     * @throws FirebaseTokenException Wrapper for the many possible exceptions that can arise from
     *                                getting the Firebase instance id token.
     */
    public String getFirebaseToken() throws FirebaseTokenException {
        // Blocks the calling thread for up to 10 seconds. Tasks.await rejects calls made on the
        // main thread.
        try {
            Task<InstanceIdResult> task = firebaseInstanceId.getInstanceId();
            InstanceIdResult result = Tasks.await(task, 10, TimeUnit.SECONDS);
            return result.getToken();
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            // Failure, interruption and timeout all reach the caller as one checked exception,
            // with the original as the cause.
            throw new FirebaseTokenException(e);
        }
    }


    public static class FirebaseTokenException extends Exception {
        public FirebaseTokenException(Throwable throwable) {
            super(throwable);
        }
    }
}
