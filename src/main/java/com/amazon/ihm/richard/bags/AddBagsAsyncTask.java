/*
 * Adds bags to a shopping session on a worker thread by passing the quantities, event ID, store ID
 * and session ID straight to BagManager.addBags. Results and errors reach the CancellableCallback
 * through the ExceptionHandlingAsyncTask superclass.
 */
package com.amazon.ihm.richard.bags;

import com.amazon.ihm.fence.BagQuantity;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Asynchronously calls into BagManager to add bags to a user's shopping session.
 */
public class AddBagsAsyncTask extends ExceptionHandlingAsyncTask<Void, Void, Void> {

    private final BagManager bagManager;
    private final List<BagQuantity> bagQuantities;
    private final String eventId;
    private final String storeId;
    private final String sessionId;

    public AddBagsAsyncTask(final BagManager bagManager, final String eventId, final List<BagQuantity> bagQuantities, final String storeId,
                            final String sessionId, final CancellableCallback callback) {
        super(callback);
        // The bag manager, quantities and event ID must not be null and fail here at construction.
        // storeId and sessionId are not checked and are passed on as given.
        this.bagManager = Preconditions.checkNotNull(bagManager);
        this.bagQuantities = Preconditions.checkNotNull(bagQuantities);
        this.eventId = Preconditions.checkNotNull(eventId);
        this.storeId = storeId;
        this.sessionId = sessionId;
    }

    @Override
    protected Void doInBackgroundInternal(final Void... params) throws Exception {
        // Nothing is caught here, so a failed Fence call propagates out of doInBackgroundInternal
        // to the superclass.
        bagManager.addBags(bagQuantities, eventId, storeId, sessionId);
        return null;
    }
}
