package com.amazon.ihm.richard.util;

/*
 * This subclass of {@code ExceptionHandlingLiveData<>} is useful to provide a mutable live data that can bubble up both data and exceptions.
 * use the {@link #setData} and {@link #setError}
 *
 */
public class ExceptionHandlingMutableLiveData<T> extends ExceptionHandlingLiveData<T> {

    /**
     * These overrides only widen access from protected to public, so any holder can push data or
     * errors.
     */
    @Override
    public void setData(T data) {
        super.setData(data);
    }

    @Override
    public void setError(Exception exception) {
        super.setError(exception);
    }

    @Override
    public void postData(T data) {
        super.postData(data);
    }

    @Override
    public void postError(Exception exception) {
        super.postError(exception);
    }
}
