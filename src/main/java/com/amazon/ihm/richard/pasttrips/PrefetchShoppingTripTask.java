/*
 * Loads one detailed shopping trip by purchase id on a background thread at low priority,
 * delegating the lookup to TripUtils and passing the cancellable callback to the base task.
 */
package com.amazon.ihm.richard.pasttrips;

import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.concurrency.TaskPriority;

public class PrefetchShoppingTripTask extends ExceptionHandlingAsyncTask<Void, Void, DetailedShoppingTrip> {
    private final String purchaseId;
    private final FenceClient fenceClient;

    public PrefetchShoppingTripTask(FenceClient fenceClient, String purchaseId, CancellableCallback<DetailedShoppingTrip> cancellableCallback) {
        super(cancellableCallback);
        this.fenceClient = fenceClient;
        this.purchaseId = purchaseId;
    }

    @Override
    public TaskPriority getPriority() {
        return TaskPriority.LOW;
    }

    @Override
    protected DetailedShoppingTrip doInBackgroundInternal(Void... params) {
        // Whatever TripUtils returns or throws is left to the base class to pass on.
        return TripUtils.getDetailedShoppingTrip(fenceClient, purchaseId);
    }
}
