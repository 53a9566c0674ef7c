package com.amazon.ihm.richard.concurrency;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

/**
 * A base AsyncTaskLoader class that handles errors and returns a simple value object (as opposed to returning a cursor,
 * etc. directly). To use this, simply extend the inner LoaderCallback class.
 *
 * @param <Result> the result returned by the implementation class
 * @see android.support.v4.content.Loader#abandon()
 */
public abstract class ExceptionHandlingAsyncTaskLoader<Result>
        extends AsyncTaskLoader<AsyncTaskResult<Result>> {

    public ExceptionHandlingAsyncTaskLoader(final Context context) {
        super(context);
    }

    /**
     * Never throws: the value or the exception is wrapped, so failures reach onLoadFinished
     * instead of escaping on the loader thread.
     */
    @Override
    public final AsyncTaskResult<Result> loadInBackground() {
        try {
            return new AsyncTaskResult<>(loadInBackgroundInternal());
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }
    }

    /**
     * Loads data.
     *
     * @return the data, as known by this loader
     */
    protected abstract Result loadInBackgroundInternal() throws Exception;

    /**
     * Subclasses implement onLoadSuccess and onLoadFailure; the final onLoadFinished chooses
     * between them.
     */
    public abstract static class LoaderCallbacks<Result> implements LoaderManager.LoaderCallbacks<AsyncTaskResult<Result>> {
        @Override
        public final void onLoadFinished(final Loader<AsyncTaskResult<Result>> loader,
                                         final AsyncTaskResult<Result> data) {
            // A non-null error wins; a null result with no error still counts as success.
            if (data.getError() != null) {
                onLoadFailure(loader, data.getError());
            } else {
                onLoadSuccess(loader, data.getResult());
            }
        }

        protected abstract void onLoadSuccess(Loader<AsyncTaskResult<Result>> loader, Result data);
        protected abstract void onLoadFailure(Loader<AsyncTaskResult<Result>> loader, Exception error);
    }
}
