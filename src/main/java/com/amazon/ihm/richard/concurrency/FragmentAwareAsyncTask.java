package com.amazon.ihm.richard.concurrency;

import android.support.v4.app.Fragment;

import com.amazon.ihm.richard.util.AndroidUtils;

/**
 * An ExceptionHandlingAsyncTask that will not call the listener callback if the task's fragment is not valid. For
 * example, if the user rotates the device during the processing of the task, the task will be aborted before the
 * callback is noted.
 *
 * @param <Params>   the parameter type
 * @param <Progress> the type used to indicate progress to the user
 * @param <Result>   the result value
 *
 * @see ExceptionHandlingAsyncTask
 */
public abstract class FragmentAwareAsyncTask<Params, Progress, Result>
        extends ExceptionHandlingAsyncTask<Params, Progress, Result> {

    /**
     * isTaskValid checks this twice: on the worker thread before work starts, and on the UI thread
     * in onPostExecute.
     */
    private final Fragment fragment;

    /**
     * Creates a new FragmentAwareAsyncTask for the specified fragment.
     *
     * @param fragment the fragment that is expected to remain valid for the duration of the task execution
     * @param callback the listener to notify when the result of the task is known
     */
    public FragmentAwareAsyncTask(final Fragment fragment, final CancellableCallback<Result> callback) {
        super(callback);
        this.fragment = fragment;
    }

    @Override
    protected boolean isTaskValid() {
        // Once the fragment is no longer valid, both success and failure are reported as onCancel.
        return AndroidUtils.isFragmentValid(fragment);
    }
}
