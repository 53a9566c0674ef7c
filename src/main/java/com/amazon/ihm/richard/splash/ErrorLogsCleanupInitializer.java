/*
 * Cleans up local error logs on a low-priority background task during splash. Each run records a
 * metric event whose Success counter shows whether cleanup finished. Any exception is reported but
 * never blocks launch, because the callback always completes.
 */
package com.amazon.ihm.richard.splash;

import android.os.AsyncTask;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.logging.LogCleanupManager;
import com.amazon.ihm.richard.util.ErrorReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ErrorLogsCleanupInitializer to cleanup local error logs.
 *
 */
public class ErrorLogsCleanupInitializer implements Initializer {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ErrorLogsCleanupInitializer.class);

    private final SplashActivity activity;
    private final LogCleanupManager logCleanupManager;
    private final MetricsFactory metricsFactory;

    /**
     * C'tor accept splash activity.
     *
     * @param activity The splash activity
     */
    public ErrorLogsCleanupInitializer(SplashActivity activity) {
        this.activity = activity;
        this.logCleanupManager = RichardApplication.fromContext(activity).getLogCleanupManager();
        this.metricsFactory = RichardApplication.fromContext(activity).getMetricsFactory();
    }

    @Override
    public void initialize(final InitializerCallback callback) {
        RichardApplication.fromContext(activity).getTaskScheduler().schedule(
                new AsyncTask<Void, Void, Void>() {
            // The event is created when the task object is built, which happens on the thread that
            // calls initialize, not on the background thread.
            final MetricEvent metricEvent = metricsFactory.createMetricEvent(
                    "IhmRichard-prod", "SourceErrorLogsCleanupInitializer");

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Setting 0 first means the counter ends at 0 when cleanup throws and at 1
                    // when it returns.
                    metricEvent.addCounter("Success", 0.0);
                    logCleanupManager.cleanup();
                    metricEvent.addCounter("Success", 1.0);
                } catch (Exception e) {
                    LOGGER.error("Encountered exception trying to cleanup logs, "
                            + "will proceed to complete the initializer anyway", e);
                    new ErrorReporter(activity, e, "ErrorLogs.Cleanup").report();
                } finally {
                    // The metric is recorded and onComplete is called whether or not cleanup
                    // succeeded; both happen inside doInBackground, off the calling thread.
                    metricsFactory.record(metricEvent);
                    callback.onComplete();
                }
                return null;
            }
        }, TaskPriority.LOW);
    }

    @Override
    public boolean isOneTime() {
        return true;
    }
}
