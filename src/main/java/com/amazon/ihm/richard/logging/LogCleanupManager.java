/*
 * Deletes every entry in the log_cache folder under the app's private files directory and reports
 * each deletion as a metric. cleanup resolves the folder and hands each listed entry to
 * cleanupLocalFile. That method schedules one low-priority background task per file through the
 * application's task scheduler, so cleanup returns before any file is removed. Each task records
 * its own metric event with the file size and a 0/1 success counter, but only if the file still
 * exists when the task runs.
 */
package com.amazon.ihm.richard.logging;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.TaskPriority;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages deletion of log files inside private app directory
 */
public class LogCleanupManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogCleanupManager.class);

    /**
     * Location of the log directory within app data directory.
     */
    protected static final String LOG_CACHE_DIRECTORY = "/log_cache/";

    private final Context context;
    private final MetricsFactory metricsFactory;

    public LogCleanupManager(Context context, MetricsFactory metricsFactory) {
        this.context = context;
        this.metricsFactory = metricsFactory;
    }

    /**
     * Clean up logs.
     */
    public void cleanup() {
        // Only reports the call to StrictMode as slow, so slow-call detection can flag a
        // main-thread caller; it does not block or reroute the work.
        StrictMode.noteSlowCall("Reading log files from disk should not be done on main thread.");
        // getFilesDir plus "/log_cache/" gives a path such as ".../files/log_cache/".
        String localUploadDirectory = context.getFilesDir() + LOG_CACHE_DIRECTORY;

        File directory = new File(localUploadDirectory);

        // mkdirs returns true only when it had to create the folder, which means no logs existed;
        // the new empty folder is removed again so the disk is left as found. A false result is
        // taken as "folder already exists" and leads to the cleanup.
        if (directory.mkdirs()) {
            LOGGER.debug("Directory path did not exist, no cleanup required");

            boolean isDeleted = directory.delete();
            LOGGER.debug("Directory deletion status {}", isDeleted);

        } else {
            cleanupDirectory(directory);
        }
    }

    /**
     * Delete all local log files in the directory.
     *
     */
    void cleanupDirectory(File directory) {
        File[] logFiles = directory.listFiles();
        LOGGER.debug("Cleaning up {} log files", logFiles.length);

        // Each file gets its own scheduled task, so the loop only queues work and finishes before
        // the deletions happen.
        for (File logFile : logFiles) {
            cleanupLocalFile(logFile);
        }
    }

    /**
     * Cleanup an individual log file.
     *
     * @param logFile The file to cleanup.
     */
    void cleanupLocalFile(final File logFile) {
        // The event is created on the calling thread and captured by the task, so every file gets
        // a separate event.
        final MetricEvent deletionEvent = metricsFactory.createMetricEvent("IhmRichard-prod", LogCleanupManager.class.getSimpleName());

        RichardApplication.fromContext(context).getTaskScheduler().schedule(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The file may have gone between listing and the task running; in that case
                // nothing is measured or recorded.
                if (logFile.exists()) {
                    // The size is read before deletion because length reports 0 once the file is
                    // gone.
                    deletionEvent.addCounter("LogSize", logFile.length());

                    if (!logFile.delete()) {
                        LOGGER.error("Local file {} was not deleted",  logFile.getName());
                        // Recording 0 or 1 lets the success counter be averaged into a deletion
                        // success rate.
                        deletionEvent.addCounter("LogDeletionSuccess", 0);
                    } else {
                        LOGGER.debug("Local file has been deleted");
                        deletionEvent.addCounter("LogDeletionSuccess", 1);
                    }

                    metricsFactory.record(deletionEvent);
                }
                return null;
            }
        }, TaskPriority.LOW);
    }
}
