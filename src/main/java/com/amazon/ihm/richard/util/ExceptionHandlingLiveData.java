package com.amazon.ihm.richard.util;

import android.arch.lifecycle.LiveData;

/*
 * This subclass of {@code LiveData<>} is useful to bubble up exceptions in a safe way.
 * <p>
 * It is common pattern to make it easy to handle exceptions when using new {@code LiveData<>}
 * architecture. This make it easier by wrapping the value in a {@code DataWrapper<>} object
 * which can contain an {@code Exception} instead of data.
 * <p>
 * It forbids the use of {@code LiveData.setValue} and provide it's own {@code setData} and
 * {code setError} functions.
 *
 * @param <T> The type of data
 */
public abstract class ExceptionHandlingLiveData<T> extends LiveData<ExceptionHandlingLiveData.DataWrapper<T>> {

    /**
     * Holds either data or an exception, and the other field stays null. Private constructors keep
     * creation inside this class.
     */
    protected static final class DataWrapper<T> {
        private T data;
        private Exception exception;

        private DataWrapper(T data) {
            this.data = data;
        }

        private DataWrapper(Exception exception) {
            this.exception = exception;
        }

        public T getData() {
            return data;
        }

        public Exception getException() {
            return exception;
        }
    }

    public T getData() {
        // Returns null before any value is set, and also when the current value holds an error
        // instead of data.
        return super.getValue() == null ?  null : super.getValue().getData();
    }

    public Exception getError() {
        return super.getValue() == null ? null : super.getValue().getException();
    }

    @Deprecated
    @Override
    public final DataWrapper<T> getValue() {
        // Final and throwing, so callers cannot read the wrapper and must use getData() or
        // getError().
        throw new UnsupportedOperationException("Use getData() or getError() instead.");
    }

    /**
     * Sets the data. Must be called from the main thread.
     * To update the data from a background thread use {@link #postData(Object)}
     */
    protected void setData(T data) {
        // The argument is typed T, so this always picks the data constructor, even when T is
        // itself an exception type.
        super.setValue(new DataWrapper<>(data));
    }

    /**
     * Sets an error. Must be called from the main thread.
     * To set an error from a background thread use {@link #postError(Exception)}
     */
    protected void setError(Exception exception) {
        super.setValue(new DataWrapper<>(exception));
    }

    @Deprecated
    @Override
    protected final void setValue(DataWrapper<T> value) {
        // Final, so no subclass can change it. LiveData calls it when delivering posted values, so
        // it passes them on; wrappers can only be built through setData/setError or their post forms.
        super.setValue(value);
    }

    /**
     * Update the data. Will post the data to the main thread.
     */
    protected void postData(T data) {
        // LiveData keeps only the latest posted value until the main thread runs, so several quick
        // posts may deliver just the last one.
        super.postValue(new DataWrapper<>(data));
    }

    /**
     * Update an error. Will post the error to the main thread.
     */
    protected void postError(Exception exception) {
        super.postValue(new DataWrapper<>(exception));
    }

    @Deprecated
    @Override
    protected final void postValue(DataWrapper<T> value) {
        throw new UnsupportedOperationException("Use postData() or postError() instead.");
    }
}
