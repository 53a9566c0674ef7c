/*
 * Fetches product categories for one store and version in the background, at low priority. The
 * store id and version are fixed at construction. The background step builds one request from them
 * and returns the client's response. ExceptionHandlingAsyncTask delivers that result or any thrown
 * exception to the CancellableCallback passed in.
 */
package com.amazon.ihm.richard.menu;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetProductCategoriesInput;
import com.amazon.ihm.fence.GetProductCategoriesOutput;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.concurrency.TaskPriority;

/**
 * Prefetches product categories off-the-UI thread.
 */
public class PrefetchProductCategoriesTask extends ExceptionHandlingAsyncTask<Void, Void, GetProductCategoriesOutput>
{
    private final FenceClient fenceClient;
    private final String storeId;
    private final String version;

    public PrefetchProductCategoriesTask(final FenceClient fenceClient, final String storeId,
                                         final String version,
                                         final CancellableCallback<GetProductCategoriesOutput> callback)
    {
        super(callback);

        this.fenceClient = fenceClient;
        this.storeId = storeId;
        this.version = version;
    }

    @Override
    protected GetProductCategoriesOutput doInBackgroundInternal(Void... params) throws Exception
    {
        // A new input is built on each run from the values fixed at construction.
        final GetProductCategoriesInput input = new GetProductCategoriesInput(storeId, version);
        // Exceptions thrown by the call are not caught here; doInBackgroundInternal declares
        // throws Exception and leaves them to the base task.
        return fenceClient.newGetProductCategoriesCall().call(input);
    }

    @Override
    public TaskPriority getPriority()
    {
        // Marked low priority because this is a prefetch, not a load the user is waiting on.
        return TaskPriority.LOW;
    }
}
