/*
 * Tests the default retrying function of CompletableFutureRetrySupportFunction at its failure
 * edges: an attempt supplier that throws, a strategy that throws, and a caller cancelling while an
 * attempt is pending. Each test builds its call through retrying(), where every attempt calls the
 * supplier once. Retries run on this instance's daemon timer, which is cancelled after each test.
 */
package com.amazon.coral.retry.future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.coral.retry.RetryStrategy;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;

/**
 * Retrying calls that answer with a CompletableFuture: each attempt comes from the call again and the
 * strategy gives the delay before the next, the retries running on one shared timer.
 */
public class RetryingCompletableFutureTest {
    /**
     * Answers every failure with a delay of 0, so the next attempt is scheduled on the timer at
     * once.
     */
    private static final RetryStrategy<Void> AT_ONCE = (start, failedAttempts, cause, ctx) -> 0L;

    /**
     * A daemon timer, so tasks left pending cannot keep the JVM alive.
     */
    private final Timer timer = new Timer(true);

    @After
    public void stopTheTimer() {
        timer.cancel();
    }

    @Test
    public void aRetryWhoseCallThrowsFailsItsFutureAndTheTimerGoesOnRetryingOthers() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        CompletableFuture<String> broken = retrying(AT_ONCE, () -> {
            // The first attempt returns a failed future, which makes the strategy schedule a
            // retry. The second attempt throws from the supplier instead of returning a future.
            if (attempts.incrementAndGet() == 1) {
                return failed(new IOException("timed out"));
            }
            throw new IllegalStateException("no connection");
        });
        assertFailsWith(broken, "no connection");

        // A second call on the same timer needs its retry to run too. Its "done" only arrives if
        // the earlier throw did not end the timer thread, since a java.util.Timer stops for good
        // when a task throws.
        AtomicInteger calls = new AtomicInteger();
        CompletableFuture<String> next = retrying(AT_ONCE,
                () -> calls.incrementAndGet() == 1 ? failed(new IOException("timed out")) : CompletableFuture.completedFuture("done"));
        assertEquals("done", next.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aStrategyThatThrowsFailsTheFuture() throws Exception {
        // The message embeds the cause's message, so the assertion also shows the strategy
        // received the attempt's IOException.
        RetryStrategy<Void> broken = (start, failedAttempts, cause, ctx) -> {
            throw new IllegalArgumentException("no delay for " + cause.getMessage());
        };
        assertFailsWith(retrying(broken, () -> failed(new IOException("timed out"))), "no delay for timed out");
    }

    @Test
    public void aFutureCancelledDuringAnAttemptStartsNoOther() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        CompletableFuture<String> running = retrying(AT_ONCE, () -> {
            attempts.incrementAndGet();
            // This future is never completed, so the attempt stays pending until the caller
            // cancels.
            return new CompletableFuture<>();
        });

        assertTrue(running.cancel(true));
        // A 200 ms task on the same timer: any zero-delay retry scheduled earlier would run before
        // it, so a count of 1 afterwards shows no second attempt started.
        CountDownLatch later = new CountDownLatch(1);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                later.countDown();
            }
        }, 200);
        assertTrue(later.await(5, TimeUnit.SECONDS));
        assertEquals(1, attempts.get());
        assertTrue(running.isCancelled());
    }

    /** The future of a call that the retrying function makes with each attempt that the supplier gives. */
    private CompletableFuture<String> retrying(RetryStrategy<Void> strategy, Supplier<CompletableFuture<String>> attempt) {
        // apply is one attempt. getRetryingFunction hands this object and the params to the
        // default implementation, which calls apply again for each attempt.
        CompletableFutureRetrySupportFunction<String, String, Void> call = new CompletableFutureRetrySupportFunction<String, String, Void>() {
            @Override
            public CompletableFuture<String> apply(String input) {
                return attempt.get();
            }

            @Override
            public Function<String, CompletableFuture<String>> getRetryingFunction(BasicRetryParams<Void> retryParams) {
                return CompletableFutureRetrySupportFunctionDefaults.defaultGetRetryingFunction(this, retryParams);
            }
        };
        return call.getRetryingFunction(BasicRetryParams.builder(strategy).timer(timer).build()).apply("order");
    }

    private static CompletableFuture<String> failed(Exception cause) {
        CompletableFuture<String> future = new CompletableFuture<>();
        future.completeExceptionally(cause);
        return future;
    }

    /**
     * Waits up to 5 s. A normal result fails the test, and a failure must carry a cause with
     * exactly that message.
     */
    private static void assertFailsWith(CompletableFuture<String> future, String message) throws Exception {
        try {
            future.get(5, TimeUnit.SECONDS);
            fail("expected a failure");
        } catch (ExecutionException e) {
            assertEquals(message, e.getCause().getMessage());
        }
    }
}
