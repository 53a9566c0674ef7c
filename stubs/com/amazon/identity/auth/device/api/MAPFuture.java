// Stand-in for the sign-in library's MAPFuture (com.amazon.identity.auth.device.api, not served by any registry): the pending result of a sign-in call.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The result of a sign-in call: either a value, or an error bundle that {@link #get()} throws as a
 * {@link MAPCallbackErrorException}. Calls that need no screen are answered before they return;
 * a sign-in with UI is answered when its screen has done its work.
 */
public class MAPFuture<T> implements Future<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T result;
    private volatile Bundle error;

    MAPFuture() {
    }

    void setResult(final T value) {
        result = value;
        done.countDown();
    }

    void setError(final Bundle errorBundle) {
        error = errorBundle;
        done.countDown();
    }

    /** A sign-in call cannot be taken back. */
    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        done.await();
        return answer();
    }

    @Override
    public T get(final long timeout, final TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("No answer from the sign-in stand-in yet");
        }
        return answer();
    }

    private T answer() {
        if (error != null) {
            throw new MAPCallbackErrorException(error);
        }
        return result;
    }
}
