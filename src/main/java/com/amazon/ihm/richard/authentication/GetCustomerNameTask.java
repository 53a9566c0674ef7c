package com.amazon.ihm.richard.authentication;

import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;

/**
 * Encapsulates getting the customer's first name from the authentication manager.
 */
public class GetCustomerNameTask extends ExceptionHandlingAsyncTask<Void, Void, String> {
    private final AuthenticationManager authenticationManager;
    private final CancellableCallback<String> cancellableCallback;

    /**
     * Creates the task.
     *
     * @param authenticationManager Richard auth manager used to make MAP API calls.
     * @param callback Cancellable callback
     */
    public GetCustomerNameTask(final AuthenticationManager authenticationManager,
                               final CancellableCallback<String> callback) {
        super(callback);

        this.cancellableCallback = callback;
        this.authenticationManager = authenticationManager;
    }

    /**
     * Exceptions from getCustomerFirstName are not caught here; they propagate to
     * ExceptionHandlingAsyncTask, which was given the callback in the constructor.
     */
    @Override
    protected String doInBackgroundInternal(final Void... params) throws Exception {
        return authenticationManager.getCustomerFirstName();
    }
}
