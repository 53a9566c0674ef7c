package com.amazon.ihm.richard.concurrency;

import android.os.AsyncTask;

/**
 * An asynchronous task that handles exceptions. Implementations provide implementation for the doInBackground method in
 * the doInBackgroundInternal method. Using this class means all processing will occur on one thread, and all callbacks
 * will occur on the main UI thread.
 *
 * @param <Params>   the parameter type
 * @param <Progress> the type used to indicate progress to the user
 * @param <Result>   the result value
 *
 * @see AsyncTask
 * @see AsyncTask#doInBackground(Object[])
 * @see FragmentAwareAsyncTask
 */
public abstract class ExceptionHandlingAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    private final CancellableCallback<Result> callback;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute; null means the run
     * succeeded.
     */
    private Exception exception;

    public ExceptionHandlingAsyncTask(final CancellableCallback<Result> callback) {
        this.callback = callback;
    }

    /**
     * Indicates the priority at which this task should be executed.
     *
     * @return the task priority
     */
    public TaskPriority getPriority() {
        return TaskPriority.HIGH;
    }

    @Override
    protected final Result doInBackground(final Params... params) {
        try {
            // Checked before any work, so a task that is already invalid skips
            // doInBackgroundInternal entirely.
            if (!isTaskValid()) {
                throw new CancelledException();
            }
            return doInBackgroundInternal(params);
        } catch (Exception e) {
            // Every exception, including CancelledException, is stored rather than rethrown;
            // onPostExecute then ignores the null result.
            exception = e;
            return null;
        }
    }

    @Override
    protected final void onCancelled(final Result result) {
        callback.onCancel();
    }

    @Override
    protected void onPostExecute(final Result result) {
        // Validity is checked again on the UI thread because it can change during the background
        // work; an invalid task reports cancel even if it succeeded.
        if (!isTaskValid() || (exception instanceof CancelledException)) {
            callback.onCancel();
        } else if (exception != null) {
            callback.onException(exception);
        } else {
            callback.onSuccess(result);
        }
    }

    /**
     * Performs the task and returns the result. Unlike the {@link AsyncTask} template method, any exception thrown by
     * this method will be handled by the {@link ExceptionHandlingAsyncTask} template method. In particular, throwing a
     * CancelledException will cause the task to be recognized as cancelled and a call to the appropriate callback method
     * on the UI thread.
     *
     * @param params the task parameters
     * @return the task result
     * @throws Exception if any error occurs during processing
     */
    protected abstract Result doInBackgroundInternal(Params... params) throws Exception;

    /**
     * The query to check if the task is still valid. If not, the task terminates without calling doInBackgroundInternal
     *
     * @return true if the task is valid and doInBackground can proceed, false otherwise
     */
    protected boolean isTaskValid() {
        return true;
    }
}
