package com.amazon.ihm.richard.concurrency;

/**
 * A callback that can be sure is executed on a background thread.  This eliminates the need to run an explicit task
 * in the delegate callback if it won't be executed on the UI thread.
 */
public class WorkerThreadCallback<T> implements CancellableCallback<T> {

    private final CancellableCallback<T> delegate;
    private final TaskScheduler taskScheduler;

    /**
     * The delegate must tolerate being called from any scheduler pool thread.
     */
    public WorkerThreadCallback(TaskScheduler taskScheduler, CancellableCallback<T> delegate) {
        this.delegate = delegate;
        this.taskScheduler = taskScheduler;
    }
    /**
     * Each method returns at once and the delegate runs later on a scheduler thread at LOW
     * priority, so separate calls have no guaranteed order.
     */
    @Override
    public void onCancel() {
        taskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                delegate.onCancel();
            }
        }, TaskPriority.LOW);
    }

    @Override
    public void onSuccess(final T result) {
        taskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                delegate.onSuccess(result);
            }
        }, TaskPriority.LOW);
    }

    @Override
    public void onException(final Exception exception) {
        taskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                delegate.onException(exception);
            }
        }, TaskPriority.LOW);
    }
}
