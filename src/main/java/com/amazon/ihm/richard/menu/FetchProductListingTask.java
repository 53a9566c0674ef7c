/*
 * Fetches one page of a category's product listing in the background. It builds a
 * GetProductListingInput from values fixed at construction and returns the output of a new
 * get-product-listing call; the callback goes only to the superclass.
 */
package com.amazon.ihm.richard.menu;

import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetProductListingInput;
import com.amazon.ihm.fence.GetProductListingOutput;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;

public class FetchProductListingTask extends ExceptionHandlingAsyncTask<Void, Void, GetProductListingOutput> {
    private final FenceClient fenceClient;
    private final String storeId;
    private final long categoryId;
    private final String version;
    private final int pageNumber;

    public FetchProductListingTask(FenceClient fenceClient, String storeId, String version, long categoryId, int pageNumber, CancellableCallback<GetProductListingOutput> callback) {
        super(callback);
        this.fenceClient = fenceClient;
        this.storeId = storeId;
        this.version = version;
        this.categoryId = categoryId;
        this.pageNumber = pageNumber;
    }

    @Override
    protected GetProductListingOutput doInBackgroundInternal(Void... params) throws Exception {
        // The constructor takes version before categoryId, but the input expects categoryId first,
        // so keep this order when editing. The last argument is passed as null.
        GetProductListingInput input = new GetProductListingInput(this.storeId, this.categoryId, this.version, this.pageNumber, null);
        return this.fenceClient.newGetProductListingCall().call(input);
    }
}
