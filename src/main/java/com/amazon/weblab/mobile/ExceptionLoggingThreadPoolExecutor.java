/*
 * Runs tasks on a ThreadPoolExecutor and, after each task finishes, reports any exception the task
 * raised, both to the Android log and as a WeblabExecutorError metric tagged with the client id.
 * The four constructors only pass their pool settings to ThreadPoolExecutor and store the client
 * id. afterExecute reads the failure from the Throwable argument when a task threw directly, or
 * else from the completed Future that a submitted task becomes.
 */
package com.amazon.weblab.mobile;

import android.util.Log;

import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Extension of {@link ThreadPoolExecutor} that overrides
 * {@link #afterExecute(Runnable, Throwable)} to log any exceptions thrown from
 * the thread pool.
 */
class ExceptionLoggingThreadPoolExecutor extends ThreadPoolExecutor {

	private static final String TAG = ExceptionLoggingThreadPoolExecutor.class
			.getSimpleName();
	/**
	 * Client id attached to each error metric this executor sends.
	 */
	private final String mClientId;

	public ExceptionLoggingThreadPoolExecutor(final int corePoolSize,
			final int maximumPoolSize, final long keepAliveTime,
			final TimeUnit unit, final BlockingQueue<Runnable> workQueue,
			final String clientId) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		mClientId = clientId;
	}

	public ExceptionLoggingThreadPoolExecutor(final int corePoolSize,
			final int maximumPoolSize, final long keepAliveTime,
			final TimeUnit unit, final BlockingQueue<Runnable> workQueue,
			final ThreadFactory threadFactory, final String clientId) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory);
		mClientId = clientId;
	}

	public ExceptionLoggingThreadPoolExecutor(final int corePoolSize,
			final int maximumPoolSize, final long keepAliveTime,
			final TimeUnit unit, final BlockingQueue<Runnable> workQueue,
			final RejectedExecutionHandler handler, final String clientId) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				handler);
		mClientId = clientId;
	}

	public ExceptionLoggingThreadPoolExecutor(
			final int corePoolSize,
			final int maximumPoolSize,
			final long keepAliveTime,
			final TimeUnit unit,
			final BlockingQueue<Runnable> workQueue,
			final ThreadFactory threadFactory,
			final RejectedExecutionHandler handler,
			final String clientId) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory, handler);
		mClientId = clientId;
	}

	/**
	 * For tasks given to submit(), the exception is captured inside the Future and the throwable
	 * argument is null, so the Future has to be inspected to see the failure.
	 */
	@Override
	protected void afterExecute(final Runnable runnable, final Throwable throwable) {
		String message = null;
		Throwable internalThrowable = throwable;
		if (internalThrowable != null) {
			message = internalThrowable.getMessage();
		} else if (runnable instanceof Future<?>) {
			final Future<?> nextFuture = (Future<?>) runnable;
			// get() is called only for finished, uncancelled futures, so it returns at once
			// instead of blocking the worker thread.
			if (nextFuture.isDone() && (!nextFuture.isCancelled())) {
				try {
					// Surface any exception captured by the completed task
					nextFuture.get();
				} catch (final CancellationException mCE) {
					internalThrowable = mCE;
					message = internalThrowable.getMessage();
				} catch (final InterruptedException iE) {
					// Restore interrupted state...
					Thread.currentThread().interrupt();
				} catch (final ExecutionException mEE) {
					// Only RuntimeException and Error causes are reported; a checked exception
					// thrown by a Callable leaves internalThrowable null and nothing is logged.
					final Throwable executionExceptionCause = mEE.getCause();
					if (executionExceptionCause instanceof RuntimeException
							|| executionExceptionCause instanceof Error) {
						internalThrowable = executionExceptionCause;
						message = internalThrowable.getMessage();
					}
				}
			}
		}
		// An exception whose getMessage() is null is logged and counted with a null message.
		if (internalThrowable != null) {
			// For example, a task that threw IllegalStateException("boom") produces
			// "IllegalStateException message: boom".
			final String error = internalThrowable.getClass().getSimpleName()
					+ " message: " + message;
			Log.wtf(TAG, error);
			// Sends the same text as the log line under the WeblabExecutorError metric name,
			// together with the client id.
			MobileWeblabMetricTask.logErrorMetric(MobileWeblabMetricNames.WEBLAB_EXECUTOR_EXCEPTION,
					internalThrowable.getClass().getSimpleName()
							+ " message: " + message, mClientId);

		}

	}
}
