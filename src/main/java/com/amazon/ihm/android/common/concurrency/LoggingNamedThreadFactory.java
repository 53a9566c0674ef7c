package com.amazon.ihm.android.common.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Builds threads whose uncaught exceptions go to the supplied logger. Names are the prefix plus a
 * counter from 1, so prefix "worker-" gives "worker-1", "worker-2".
 */
public class LoggingNamedThreadFactory implements ThreadFactory {
    private final ThreadGroup group;
    private final AtomicInteger threadId = new AtomicInteger(1);
    private final String prefix;
    private final boolean daemon;
    private final int priority;
    private final Logger log;

    /**
     * Set on each thread, so it runs instead of the thread group's handler and the default
     * handler.
     */
    private final Thread.UncaughtExceptionHandler loggingExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            log.error("Uncaught exception in " + t.getName(), e);
        }
    };

    /**
     * Construct a factory by specifying the thread name prefix.
     * 
     * @param prefix
     *            prefix of thread names
     */
    public LoggingNamedThreadFactory(String prefix, Logger log) {
        this(prefix, log, false, Thread.NORM_PRIORITY);
    }

    /**
     * Construct a factory by specifying the thread name prefix and daemon setting.
     * 
     * @param prefix
     *            prefix of thread names
     * @param daemon
     *            indicates if the thread should be a daemon thread
     */
    public LoggingNamedThreadFactory(String prefix, Logger log, boolean daemon) {
        this(prefix, log, daemon, Thread.NORM_PRIORITY);
    }

    /**
     * Construct a factory by specifying the thread name prefix and daemon setting and priority.
     * 
     * @param prefix
     *            prefix of thread names
     * @param daemon
     *            indicates if the thread should be a daemon thread
     */
    public LoggingNamedThreadFactory(String prefix, Logger log, boolean daemon, int priority) {
        // All checks run at construction, so a bad argument fails here rather than on the first
        // newThread call.
        if (log == null) {
            throw new IllegalArgumentException("log cannot be null");
        }

        if (prefix == null) {
            throw new IllegalArgumentException("prefix cannot be null");
        }

        // The range is 1 to 10 inclusive.
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException("priority: " + priority +
                    " (expected: >= 1 && <= 10)");
        }

        this.log = log;
        this.prefix = prefix;
        this.daemon = daemon;
        this.priority = priority;
        // The group is fixed once here. Every thread joins the security manager's group if there
        // is one, otherwise the constructing thread's group.
        SecurityManager s = System.getSecurityManager();
        this.group = (s != null)? s.getThreadGroup() :
                            Thread.currentThread().getThreadGroup();
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement keeps names distinct under concurrent calls. After Integer.MAX_VALUE the
        // counter wraps to negative numbers.
        Thread t = new Thread(group, r, prefix + threadId.getAndIncrement());
        t.setDaemon(daemon);
        // Thread.setPriority caps the value at the group's maximum priority.
        t.setPriority(priority);
        t.setUncaughtExceptionHandler(loggingExceptionHandler);
        return t;
    }
}
