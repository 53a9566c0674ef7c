// Stand-in for the coral library's CompletableFutureAdapter (com.amazon.coral.future), written from its callers in com.amazon.coral.retry.future.
package com.amazon.coral.future;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

/**
 * Turns a plain {@link Future} into a {@link CompletableFuture} that completes with the same result
 * or failure. A CompletableFuture is returned as it is; any other future is waited for on the
 * executor.
 *
 * @param <O> the result type.
 */
public class CompletableFutureAdapter<O> {

    private final Executor executor;

    /**
     * Waits on the common fork-join pool.
     */
    public CompletableFutureAdapter() {
        this(ForkJoinPool.commonPool());
    }

    public CompletableFutureAdapter(final Executor executor) {
        this.executor = executor;
    }

    public CompletableFuture<O> adapt(final Future<O> future) {
        if (future instanceof CompletableFuture) {
            return (CompletableFuture<O>) future;
        }
        final CompletableFuture<O> adapted = new CompletableFuture<O>() {
            @Override
            public boolean cancel(final boolean mayInterruptIfRunning) {
                future.cancel(mayInterruptIfRunning);
                return super.cancel(mayInterruptIfRunning);
            }
        };
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    adapted.complete(future.get());
                } catch (ExecutionException e) {
                    adapted.completeExceptionally(e.getCause());
                } catch (Throwable t) {
                    // Cancellation or interruption of the wait.
                    adapted.completeExceptionally(t);
                }
            }
        });
        return adapted;
    }
}
