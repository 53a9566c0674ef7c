/*
 * Fetches one product's details in the background. doInBackgroundInternal builds a
 * GetProductDetailsInput from the store id and asin fixed at construction, runs it through a fresh
 * get-product-details call on the FenceClient and returns its output. The callback is only passed
 * to the ExceptionHandlingAsyncTask superclass.
 */
package com.amazon.ihm.richard.menu;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetProductDetailsInput;
import com.amazon.ihm.fence.GetProductDetailsOutput;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;

public class FetchProductDetailsTask extends ExceptionHandlingAsyncTask<Void, Void, GetProductDetailsOutput> {
    private final FenceClient fenceClient;
    private final String storeId;
    private final String asin;

    public FetchProductDetailsTask(FenceClient fenceClient, String storeId, String asin, CancellableCallback<GetProductDetailsOutput> callback) {
        super(callback);
        this.fenceClient = fenceClient;
        this.storeId = storeId;
        this.asin = asin;
    }

    @Override
    protected GetProductDetailsOutput doInBackgroundInternal(Void... params) throws Exception {
        GetProductDetailsInput input = new GetProductDetailsInput(storeId, asin);
        return this.fenceClient.newGetProductDetailsCall().call(input);
    }
}
