package com.amazon.coral.retry.future;

import com.amazon.coral.retry.RetryStrategy;

import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A CompletableFuture that retries the supplied futures according to a RetryStrategy.
 *
 *
 * @param <CTX> the context type used to pass additional information to the RetryStrategy.
 *
 * @param <T> the return type of this future.
 */
final class RetryingCompletableFuture<CTX, T> extends CompletableFuture<T> {

    /**
     * Used for synchronizing access to fields used by the cancel method.
     */
    private final Object lock = new Object();

    /**
     * Holds at most one of the two: the pending delay task or the running attempt. Each setter
     * below clears the other, so cancel stops whichever phase is current.
     */
    private Optional<TimerTask> currentDelayTimerTask = Optional.ofNullable(null);
    private Optional<CompletableFuture<T>> currentFuture = Optional.ofNullable(null);

    private RetryStrategy<CTX> retryStrategy;
    private CTX ctx;
    private Timer timer;
    private Supplier<CompletableFuture<T>> supplier;
    private long startTimeMillis;
    /**
     * Counts failures across all attempts. It is incremented before the strategy is asked, so the
     * first failure is reported as 1.
     */
    private AtomicInteger failedAttemptsSoFar;

    /**
     * Create an instance of RetryingCompletableFuture. This will start the execution of supplier immediately.
     *
     * @param retryStrategy the strategy to use for determining when to stop retrying.
     * @param ctx the context type used to pass additional information to the RetryStrategy.
     * @param timer the timer to use for scheduling the retries.
     * @param supplier the supplier that will be invoked for the first attempt and with every retry.
     */
    public RetryingCompletableFuture(RetryStrategy<CTX> retryStrategy,
                                     CTX ctx,
                                     Timer timer,
                                     Supplier<CompletableFuture<T>> supplier) {
        super();
        this.retryStrategy = Objects.requireNonNull(retryStrategy);
        this.ctx = ctx;
        this.timer = Objects.requireNonNull(timer);
        this.supplier = Objects.requireNonNull(supplier);
        this.startTimeMillis = System.currentTimeMillis();
        this.failedAttemptsSoFar = new AtomicInteger(0);

        // Runs the first attempt on the constructing thread. A supplier that throws here
        // propagates out of the constructor.
        completeSuccessfullyAsTheNextSuppliedFutureOrRetry();
    }


    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Taken so cancel sees a consistent task/future pair rather than one half swapped by a
        // concurrent setter.
        synchronized (lock) {
            currentDelayTimerTask.ifPresent(new Consumer<TimerTask>() {
                @Override
                public void accept(TimerTask timerTask) {
                    timerTask.cancel();
                }
            });

            currentFuture.ifPresent(new Consumer<CompletableFuture<T>>() {
                @Override
                public void accept(CompletableFuture<T> future) {
                    future.cancel(mayInterruptIfRunning);
                }
            });
        }

        // Cancels this future after stopping the inner work. Returns false if it had already
        // completed.
        return super.cancel(mayInterruptIfRunning);
    }

    /**
     * Thread safe method for setting current future optional.
     */
    private void setCurrentFuture(CompletableFuture<T> nextFuture) {
        synchronized (lock) {
            currentDelayTimerTask = Optional.empty();
            currentFuture = Optional.of(nextFuture);
        }
    }

    /**
     * Thread safe method for setting current delay timer task optional.
     */
    private void setTimerTask(TimerTask delayTimerTask) {
        synchronized (lock) {
            currentDelayTimerTask = Optional.of(delayTimerTask);
            currentFuture = Optional.empty();
        }
    }

    /**
     * Call the supplier to retrieve a new CompletableFuture to execute. When that future is completed,
     * either complete successfully or test the retry strategy to see if another attempt should be made.
     */
    private void completeSuccessfullyAsTheNextSuppliedFutureOrRetry() {
        CompletableFuture<T> nextFuture = supplier.get();
        // Must come before whenComplete. An already completed future runs the callback inline, and
        // a later setCurrentFuture would overwrite the timer task it recorded.
        setCurrentFuture(nextFuture);

        nextFuture.whenComplete(new BiConsumer<T, Throwable>() {
            @Override
            public void accept(T result, Throwable throwable) {
                if (throwable == null) {
                    complete(result); // This future is done.
                } else {
                    failedAttemptsSoFar.incrementAndGet();

                    // Errors and other non-Exception throwables are never retried, since the
                    // strategy only accepts an Exception; nor is an attempt that cancel() stopped.
                    if (!(throwable instanceof Exception) || throwable instanceof CancellationException) {
                        completeExceptionally(throwable);
                        return;
                    }
                    Exception exception = (Exception) throwable;

                    long delay;
                    try {
                        delay = retryStrategy.nextDelayMillis(startTimeMillis,
                                                              failedAttemptsSoFar.get(),
                                                              exception,
                                                              ctx);
                    } catch (RuntimeException e) {
                        // Thrown out of this callback, it would be lost and this future never end.
                        completeExceptionally(e);
                        return;
                    }
                    // -1 means the strategy refuses another attempt, so the latest failure becomes
                    // this future's result.
                    if (delay == -1L) {
                        completeExceptionally(throwable);
                    } else {
                        final TimerTask retryTask = new TimerTask() {
                            @Override
                            public void run() {
                                // A supplier that throws fails this future instead of ending the
                                // timer's thread, which all later retries on it need.
                                try {
                                    completeSuccessfullyAsTheNextSuppliedFutureOrRetry();
                                } catch (RuntimeException e) {
                                    completeExceptionally(e);
                                }
                            }
                        };
                        // Recorded before scheduling so a cancel racing with the timer can still
                        // find and cancel the task.
                        setTimerTask(retryTask);

                        // The next attempt runs on the timer's thread. The strategy must return -1
                        // or a non-negative delay, because Timer.schedule rejects other negatives.
                        timer.schedule(retryTask, delay);
                    }
                }
            }
        });
    }
}
