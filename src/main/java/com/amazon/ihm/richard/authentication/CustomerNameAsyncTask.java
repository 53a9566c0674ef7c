package com.amazon.ihm.richard.authentication;

import android.support.v4.app.Fragment;

import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.FragmentAwareAsyncTask;
import com.amazon.ihm.richard.concurrency.TaskPriority;

/**
 * An async task for fetching the first name of the customer.
 */
public class CustomerNameAsyncTask extends FragmentAwareAsyncTask<Void, Void, String> {

    /**
     * The authentication manager taking care of customer authentications.
     */
    private final AuthenticationManager authenticationManager;

    /**
     * Create a new customer name task attached to the supplied fragment.
     * targetFragment - The fragment this async task is executed from - must be non-<code>null</code>
     * callback - The optional callback that is notified when the returned result is ready.
     * <code>null</code> is allowed.
     */
    public CustomerNameAsyncTask(Fragment targetFragment,
            AuthenticationManager authenticationManager,
            CancellableCallback<String> callback) {
        // The fragment must be non-null; the callback may be null.
        super(targetFragment, callback);
        this.authenticationManager = authenticationManager;
    }

    @Override
    public TaskPriority getPriority() {
        // MEDIUM places this lookup between other tasks' priorities; changing it changes
        // scheduling order.
        return TaskPriority.MEDIUM;
    }

    @Override
    protected String doInBackgroundInternal(Void... unused) {
        // Runs off the main thread; the first name is fetched even where CustomerInformationLoader
        // may request the full name.
        return authenticationManager.getCustomerFirstName();
    }
}
