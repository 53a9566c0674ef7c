package com.amazon.ihm.richard.util;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lifecycle-aware observable that sends only new updates after subscription, used for events like
 * navigation and Snackbar messages.
 * <p>
 * This avoids a common problem with events: on configuration change (like rotation) an update can be
 * emitted if the observer is active. This LiveData only calls the observable if there's an explicit call to
 * setValue().
 * <p>
 * Note that only one observer is going to be notified of changes.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleLiveEvent.class);

    /**
     * Set by setValue and cleared by the first wrapper that delivers, so each value reaches at
     * most one observer, once.
     */
    private final AtomicBoolean isPendingDelivery = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<T> observer) {
        // Only warns: a second observer is still registered, but it misses any value the first one
        // takes.
        checkWarnMultipleObservers();

        // Observe the internal MutableLiveData
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                tryEmitChange(observer, t);
            }
        });
    }

    @Override
    public void observeForever(final Observer<T> observer) {
        checkWarnMultipleObservers();

        super.observeForever(new Observer<T>() {
            @Override
            public void onChanged(T t) {
                tryEmitChange(observer, t);
            }
        });
    }

    private void checkWarnMultipleObservers() {
        // Only active observers count, so an inactive earlier registration is not reported.
        if (hasActiveObservers()) {
            AndroidUtils.dCheck(LOGGER, "Multiple observers registered but only one will be notified of changes.");
        }
    }

    private void tryEmitChange(Observer<T> observer, T t) {
        // Only notify the observer if there's a pending change
        if (isPendingDelivery.compareAndSet(true, false)) {
            observer.onChanged(t);
        }
    }

    @Override
    public void setValue(T t) {
        // Must be set before super.setValue, which dispatches synchronously to active observers;
        // setting it afterwards would drop that delivery.
        isPendingDelivery.set(true);
        super.setValue(t);
    }
}
