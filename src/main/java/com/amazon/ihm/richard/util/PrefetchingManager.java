package com.amazon.ihm.richard.util;

import android.os.AsyncTask;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a single instance of results that can be prefetched in a background thread.
 *
 * <p>To request a result, call {@link #fetch(com.amazon.client.metrics.MetricEvent,
 * com.amazon.ihm.richard.concurrency.CancellableCallback, boolean)}
 * at some point before you need it. Fetching must happen on the main thread.</p>
 *
 * <p>To cancel a result, call {@link #cancel(boolean)}.</p>
 *
 */
public abstract class PrefetchingManager<Result> {

    private final MetricsFactory metricsFactory;
    private final TaskScheduler taskScheduler;
    /**
     * Logger named after the concrete subclass, not this base class.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private AsyncTask<Void, Void, Result> task;
    /**
     * Callers waiting on the current task. It is not synchronized; fetch adds to it only on the
     * main thread.
     */
    private final List<CancellableCallback<Result>> pendingCallbacks =
            new LinkedList<CancellableCallback<Result>>();
    /**
     * Passes one outcome to every waiting callback, then clears the list so the next fetch starts
     * with no waiters.
     */
    private final CancellableCallback<Result> wrappedCallback = new
            CancellableCallback<Result>() {
        @Override
        public void onSuccess(Result result) {
            logger.debug("Fetched new result");
            for (CancellableCallback<Result> callback : pendingCallbacks) {
                callback.onSuccess(result);
            }
            pendingCallbacks.clear();
        }

        @Override
        public void onException(Exception e) {
            logger.error("Could not prefetch recognition token", e);
            for (CancellableCallback<Result> callback : pendingCallbacks) {
                callback.onException(e);
            }
            pendingCallbacks.clear();
        }

        @Override
        public void onCancel() {
            // A live current task means this notice comes from a replaced task; its waiters are
            // served by the current one.
            if (task != null && !task.isCancelled()) {
                return;
            }
            for (CancellableCallback<Result> callback : pendingCallbacks) {
                callback.onCancel();
            }
            pendingCallbacks.clear();
        }
    };
    private final String prefetchMetricSource;

    /**
     * Constructs a new PrefetchingManager using the given metricsFactory, taskScheduler and eventBus.
     *
     * <p>The PrefetchingManager subscribes to the given eventBus and listens for {@link Events
     * .AuthenticatedForegroundEvent}.</p>
     */
    public PrefetchingManager(MetricsFactory metricsFactory, TaskScheduler taskScheduler, EventBus
            eventBus, String prefetchMetricSource) {
        this.metricsFactory = metricsFactory;
        this.taskScheduler = taskScheduler;
        // Subscription starts in this base constructor, so an event can arrive before a subclass
        // constructor has finished.
        eventBus.register(this);
        this.prefetchMetricSource = prefetchMetricSource;
    }

    @Subscribe
    public void onAuthenticatedForegroundEvent(
            Events.AuthenticatedForegroundEvent event) {
        logger.debug("Prefetching in response to AuthenticatedForegroundEvent");
        final PageLoadProfiler pageLoadProfiler = new PageLoadProfiler(metricsFactory,
                prefetchMetricSource);
        // If a fetch is already running, this profiler callback joins it instead of starting a
        // second task.
        fetch(pageLoadProfiler.getMetricEvent(), new CancellableCallback<Result>() {
            @Override
            public void onSuccess(final Result result) {
                pageLoadProfiler.onSuccess();
            }

            @Override
            public void onException(final Exception e) {
                pageLoadProfiler.onError(e);
            }

            @Override
            public void onCancel() {
                pageLoadProfiler.onAbandoned();
            }
        }, false);
    }

    /**
     * Fetches a new Result from the source. A new task is only started if none is in progress.
     *
     * @param callback         A callback will be invoked with the Result, or with an exception if
     *                         one occurs.
     * @param forceNewToken    Currently ignored.
     */
    public void fetch(final MetricEvent metricEvent, final CancellableCallback<Result> callback,
                      final boolean forceNewToken) {
        // Guards the unsynchronized task and pendingCallbacks fields.
        StricterMode.expectMainThread();
        // Added before the in-progress check, so the callback is served by the running task or by
        // the new one.
        pendingCallbacks.add(callback);
        if (!isFetchInProgress()) {
            // The task reports to wrappedCallback, never directly to the caller, so all waiters
            // are notified.
            task = newTask(wrappedCallback, metricEvent);
            taskScheduler.schedule(task, TaskPriority.HIGH);
        }
    }

    private boolean isFetchInProgress() {
        // A cancelled or finished task counts as idle, so the next fetch schedules a fresh one.
        return task != null && !task.isCancelled() && task.getStatus() != AsyncTask.Status
                .FINISHED;
    }

    /**
     * Cancel the currently executing task, if any.
     *
     * @param mayInterruptIfRunning True if the thread executing this
     *                                    task should be interrupted; otherwise, in-progress tasks are allowed
     *                                    to complete.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        if (task == null) {
            return;
        }

        // Nothing here clears pendingCallbacks. Waiters learn of the cancellation only through
        // what the task reports to its callback.
        task.cancel(mayInterruptIfRunning);
    }

    /**
     * Implementations must report every outcome, including cancellation, through the given
     * callback; otherwise waiters are never notified or cleared.
     */
    protected abstract ExceptionHandlingAsyncTask<Void, Void, Result> newTask(
            CancellableCallback<Result> callback, MetricEvent metricEvent);
}
