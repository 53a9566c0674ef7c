/*
 * Performs one adjust-quantities request through FenceClient for a purchase, order and event,
 * carrying the given quantity reductions keyed by string. Every input is fixed at construction,
 * and each background load builds the request from those fields and returns the service's
 * AdjustQuantitiesOutput.
 */
package com.amazon.ihm.richard.cilo;

import android.content.Context;

import com.amazon.ihm.fence.AdjustQuantitiesInput;
import com.amazon.ihm.fence.AdjustQuantitiesOutput;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTaskLoader;
import com.amazon.ihm.snoo.QuantityReduction;

import java.util.Map;

public class AdjustQuantitiesLoader extends ExceptionHandlingAsyncTaskLoader<AdjustQuantitiesOutput> {

    private final FenceClient fenceClient;
    private final String purchaseId;
    private final String orderId;
    private final String eventId;
    /**
     * Stored as passed, not copied, so changes the caller makes to the map before the load runs go
     * out with the request.
     */
    private final Map<String, QuantityReduction> reductions;

    public AdjustQuantitiesLoader(Context context,
                                  FenceClient fenceClient,
                                  String purchaseId,
                                  String orderId,
                                  String eventId,
                                  Map<String, QuantityReduction> reductions) {
        super(context);
        this.fenceClient = fenceClient;
        this.purchaseId = purchaseId;
        this.orderId = orderId;
        this.eventId = eventId;
        this.reductions = reductions;
    }

    @Override
    protected AdjustQuantitiesOutput loadInBackgroundInternal() throws Exception {
        AdjustQuantitiesInput input =
                new AdjustQuantitiesInput(purchaseId, orderId, eventId, reductions);

        // Asks the client for a new call object on every load. Any exception thrown here leaves
        // the method for the base loader to deal with.
        return fenceClient.newAdjustQuantitiesCall().call(input);
    }
}
