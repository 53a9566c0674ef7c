/*
 * Fetches one page of detailed shopping trips off the main thread through the Fence client and
 * passes the callback to the base task, which receives the returned output. The constructor builds
 * both the call, with the metric event attached, and the request input up front, so the background
 * step only runs the call. The pagination token and oldest start date select which page is
 * requested.
 */
package com.amazon.ihm.richard.pasttrips;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetDetailedShoppingTripsInput;
import com.amazon.ihm.fence.GetDetailedShoppingTripsOutput;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.concurrency.TaskPriority;

public class GetDetailedShoppingTripsTask extends ExceptionHandlingAsyncTask<Void, Void, GetDetailedShoppingTripsOutput> {
    private final FenceClient.FenceCall<GetDetailedShoppingTripsInput, GetDetailedShoppingTripsOutput> fenceCall;
    private final GetDetailedShoppingTripsInput input;

    public GetDetailedShoppingTripsTask(FenceClient fenceClient, String paginationToken, Long oldestTripStartDate, CancellableCallback<GetDetailedShoppingTripsOutput> callback, MetricEvent metricEvent) {
        super(callback);
        // The metric event is attached to the call object when the task is built, so it belongs to
        // this one request.
        this.fenceCall = fenceClient.newGetDetailedShoppingTripsCall().addAttachment(metricEvent);
        // The token and date go into the input exactly as given, including null, which the builder
        // receives unchanged.
        this.input = GetDetailedShoppingTripsInput.builder()
                .withPaginationToken(paginationToken)
                .withOldestTripStartDate(oldestTripStartDate)
                .build();
    }

    @Override
    public TaskPriority getPriority() {
        // LOW priority marks this fetch as less urgent than the tasks that return a higher one.
        return TaskPriority.LOW;
    }

    @Override
    protected GetDetailedShoppingTripsOutput doInBackgroundInternal(Void... params) {
        // Runs on the background thread; the output, or whatever call throws, is left to the base
        // class to deliver.
        return fenceCall.call(this.input);
    }
}
