/*
 * Each task given to execute goes straight to a cached pool whose thread factory names every
 * thread it creates and marks it daemon.
 */
package com.amazon.identity.auth.device;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A growing pool of daemon threads named "<name>-<n>"; idle threads end after a minute.
 */
class NamedExecutor implements Executor {
    private final ExecutorService mPool;

    NamedExecutor(final String name) {
        // The counter is shared by every thread this pool creates and starts at 0, so a pool named
        // "auth" makes "auth-1", then "auth-2".
        final AtomicInteger count = new AtomicInteger();
        mPool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                final Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                // Daemon threads do not keep the process alive, so tasks still running when it
                // exits are cut off.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    public void execute(final Runnable runnable) {
        mPool.execute(runnable);
    }
}
