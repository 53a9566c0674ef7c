package com.amazon.ihm.richard.concurrency;

import android.os.AsyncTask;

import com.amazon.ihm.android.common.concurrency.LoggingNamedThreadFactory;
import com.amazon.ihm.richard.util.AndroidUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskScheduler.class);
    private final ThreadPoolExecutor richardExecutor;
    private final Executor backupExecutor;

    public TaskScheduler() {
        // A SynchronousQueue buffers nothing, so each task goes to an idle thread or a new one, up
        // to 30. Threads beyond the core 10 exit after 60 s idle. A 31st concurrent task is
        // rejected and handled below.
        richardExecutor = new ThreadPoolExecutor(10, 30, 60, TimeUnit.SECONDS,
                                                 new SynchronousQueue<Runnable>(),
                                                 new LoggingNamedThreadFactory("Richard", LOGGER));
        backupExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
        // Installed in the constructor, before any task can be submitted, so a saturated pool
        // passes tasks to AsyncTask.THREAD_POOL_EXECUTOR instead of using the default abort.
        richardExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(final Runnable runnable, final ThreadPoolExecutor threadPoolExecutor) {
                AndroidUtils.dCheck(LOGGER, "Managed thread pool saturated; scheduling task on shared executor.");
                backupExecutor.execute(runnable);
            }
        });
    }

    /**
     * Schedules the given task. The priority is taken from {@link ExceptionHandlingAsyncTask#getPriority()}, so developers can set the
     * priority of their tasks by overriding that method.
     *
     * @param task   The task to schedule
     * @param params the parameters to pass to the task (pass-through)
     * @return the async task that was scheduled
     *
     * @see #schedule(AsyncTask, TaskPriority, Void[])
     */
    public AsyncTask schedule(final ExceptionHandlingAsyncTask task, final Void... params) {
        // Uses the task's own priority. Only tasks taking Void parameters fit this signature.
        return schedule(task, task.getPriority(), params);
    }

    /**
     * Executes the specified task on a new thread.
     *
     * @param task     the asynchronous task to execute
     * @param priority How important the task is
     * @param params   the parameters to pass to the task (pass-through)
     * @return the async task that was scheduled
     *
     * @see AsyncTask#executeOnExecutor(Executor, Object[])
     */
    public AsyncTask schedule(final AsyncTask task, final TaskPriority priority, Void... params) {
        // Thread.activeCount estimates threads in the caller's thread group; it is used for
        // logging only.
        LOGGER.debug("Scheduling task {} with priority {} while {} threads are active.", task.getClass().getName(),
                     priority, Thread.activeCount());
        return task.executeOnExecutor(getExecutorForPriority(priority), params);
    }

    /**
     * Executes the specified task on a new thread.
     *
     * @param runnable the runnable to execute
     * @param priority How important the task is
     *
     * @see AsyncTask#executeOnExecutor(Executor, Object[])
     */
    public void schedule(final Runnable runnable, final TaskPriority priority) {
        LOGGER.debug("Scheduling task {} with priority {} while {} threads are active.", runnable.getClass().getName(),
                     priority, Thread.activeCount());
        getExecutorForPriority(priority).execute(runnable);
    }

    /**
     * Retrieves the appropriate executor to use for the specified priority.
     *
     * @param priority a tasking priority
     * @return the executor to which a task of the given priority will be scheduled
     */
    protected Executor getExecutorForPriority(final TaskPriority priority) {
        // Every priority maps to the managed pool; subclasses may override this to route by
        // priority.
        return richardExecutor;
    }
}
