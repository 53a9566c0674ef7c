package com.amazon.ihm.richard.util;

import android.arch.lifecycle.Observer;

/**
 * A sub-class of {@link android.arch.lifecycle.Observer} designed for {@link ExceptionHandlingLiveData}
 * <p>
 * It calls {@link #onDataChanged} or {@link #onError} depending on the content. The wrapper itself
 * is not passed on to the subclass.
 */
public abstract class ExceptionHandlingObserver<T> implements Observer<ExceptionHandlingLiveData.DataWrapper<T>> {
    @Override
    public final void onChanged(ExceptionHandlingLiveData.DataWrapper<T> data) {
        // The exception is checked first. A wrapper with a null exception, including one from
        // setError(null), is delivered as data, possibly null.
        if (data.getException() != null) {
            onError(data.getException());
        } else {
            onDataChanged(data.getData());
        }
    }

    /**
     * Called when new data is available
     * @param data the new data
     */
    public abstract void onDataChanged(T data);

    /**
     * Called when an exception is returned
     * @param exception the exception
     */
    public abstract void onError(Exception exception);
}
