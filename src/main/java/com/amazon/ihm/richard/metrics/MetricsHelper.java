package com.amazon.ihm.richard.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.RecordBusinessMetricsInput;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.Supplier;
import com.amazonaws.AmazonServiceException;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for annotating and recording metrics.
 */
public final class MetricsHelper {

    /**
     * Collects a sequence of lap timers plus a total, and records them as one event. Calls are
     * synchronized on the instance, so laps can be added from several threads.
     */
    public static class TimelinedMetrics {

        /**
         * Timers in insertion order. Each timer holds the time elapsed since the preceding timer
         * (or since construction for the first one). The total time is recorded as "Time".
         */
        private Map<String, Double> timerMetrics;
        private final String metricSourceName;
        private final long startTimeNs;

        private long previousTimerStart;
        private long currentTimerStart;

        public TimelinedMetrics(String metricSourceName) {
            this.metricSourceName = metricSourceName;
            this.timerMetrics = new LinkedHashMap<>();
            this.startTimeNs = System.nanoTime();
        }

        /**
         * Adds a timer holding the time elapsed since the preceding timer in the timeline.
         *
         * @param name metric name
         */
        public synchronized void addTimer(String name) {
            // A previousTimerStart of 0 marks the first lap, which is then measured from
            // construction. Example: constructed at t=1000 ms, addTimer("A") at 1250 gives A=250,
            // and addTimer("B") at 1400 gives B=150.
            previousTimerStart = currentTimerStart;
            currentTimerStart = System.nanoTime();
            long toInterval = previousTimerStart == 0L ? startTimeNs : previousTimerStart;
            long intervalNs = currentTimerStart - toInterval;
            // toMillis truncates, so a 1.9 ms lap is stored as 1.0.
            double intervalMs = TimeUnit.NANOSECONDS.toMillis(intervalNs);

            // Re-adding an existing name overwrites its value but keeps its original position in
            // the map.
            timerMetrics.put(name, intervalMs);
        }

        /**
         * Records the timeline metrics with the application's metrics factory.
         */
        public synchronized void record(Context context) {
            MetricsFactory metricsFactory =
                    RichardApplication.fromContext(context).getMetricsFactory();
            final MetricEvent metricEvent =
                    metricsFactory.createMetricEvent("IhmRichard-prod", metricSourceName);

            for (Map.Entry<String, Double> entry : timerMetrics.entrySet()) {
                metricEvent.addTimer(entry.getKey(), entry.getValue());
            }
            // The total always runs from construction, whatever laps were added or cleared before.
            metricEvent.addTimer("Time", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNs));
            metricsFactory.record(metricEvent);

            // clear cache for future use.
            timerMetrics.clear();
        }
    }

    /**
     * Classifies errors for per-outcome partitioning.
     * When introducing new values to this enum, make sure to add them to
     * {@link MetricsHelper#ERROR_CLASSIFICATION_TO_METRIC_SOURCE} as well.
     */
    public enum ErrorClassification {

        /**
         * Network unavailable in a noticeable fashion.
         */
        NETWORK_UNAVAILABLE,

        /**
         * Network unavailable in a silent fashion.
         */
        SILENT_NETWORK_UNAVAILABLE,

        /**
         * Other network issues in a noticeable fashion
         */
        NETWORK_ERROR,

        /**
         * Other network issues in a silent fashion
         */
        SILENT_NETWORK_ERROR,

        /**
         * Other non-recoverable errors. For instance, errors that wouldn't be resolved by retrying (e.g., null pointer)
         */
        UX_FATAL,

        /**
         * Same as UX_FATAL, but happens in the background
         */
        SILENT_FATAL,

        /**
         * Auth related exceptions
         */
        AUTH_ERROR
    };

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricsHelper.class);

    /**
     * Keyed by metric name and held only for the life of the process. It stops a second dispatch
     * while the first call is still in flight, or after it failed or was cancelled, until the
     * process restarts.
     */
    private static final Map<String, Boolean> FIRST_TIME_EVENT_IN_MEMORY_CACHE
            = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * ImmutableMap keeps insertion order, so addErrorClassification emits its counters in this
     * order. A classification missing from this map produces no counter of its own.
     */
    private static final Map<ErrorClassification, String> ERROR_CLASSIFICATION_TO_METRIC_SOURCE
            = ImmutableMap.<MetricsHelper.ErrorClassification, String>builder()
            .put(ErrorClassification.NETWORK_UNAVAILABLE, "NetworkUnavailable")
            .put(ErrorClassification.SILENT_NETWORK_UNAVAILABLE, "SilentNetworkUnavailable")
            .put(ErrorClassification.NETWORK_ERROR, "NetworkError")
            .put(ErrorClassification.SILENT_NETWORK_ERROR, "SilentNetworkError")
            .put(ErrorClassification.UX_FATAL, "UXFatal")
            .put(ErrorClassification.SILENT_FATAL, "SilentFatal")
            .put(ErrorClassification.AUTH_ERROR, "AuthError")
            .build();

    private MetricsHelper() {
        // prohibit instantiation
    }

    /**
     * Annotates {@code event} with {@code e}.
     * @param event MA event to be annotated
     * @param e exception which was caused a failure
     */
    public static void annotate(final MetricEvent event, final Throwable e) {
        // A null throwable leaves the event untouched.
        if (e == null) {
            return;
        }

        // With no cause chain the root cause is e itself, so the root and immediate fields then
        // match.
        event.addString("Exception", Throwables.getRootCause(e).getClass().getName());
        event.addString("ExceptionImmediate", e.getClass().getName());
        event.addString("ErrorMessage", Throwables.getRootCause(e).getMessage());
        event.addString("ErrorMessageImmediate", e.getMessage());
        annotateAWSExceptions(event, e);
    }

    /**
     * Finds an AWS Service exception in the cause chain, and annotates the event with that info
     */
    private static void annotateAWSExceptions(final MetricEvent event, final Throwable e) {
        Throwable currentCandidate = e;
        AmazonServiceException awsException = null;

        /** If we can't get to a base AmazonServiceException, just return */
        while (currentCandidate.getCause() != null) {
            if (currentCandidate instanceof AmazonServiceException) {
                awsException = (AmazonServiceException) currentCandidate;
                break;
            }
            currentCandidate = currentCandidate.getCause();
        }
        if (awsException == null) {
            return;
        }

        // Only reached once an AmazonServiceException was found in the chain. Each optional field
        // below is added only when it is non-null.
        event.addString("StatusCode", Integer.toString(awsException.getStatusCode()));

        if (awsException.getErrorCode() != null) {
            event.addString("AwsErrorCode", awsException.getErrorCode());
        }

        if (awsException.getErrorMessage() != null) {
            event.addString("AwsErrorMessage", awsException.getErrorMessage());
        }

        if (awsException.getErrorType() != null) {
            event.addString("AwsErrorType", awsException.getErrorType().name());
        }

        if (awsException.getServiceName() != null) {
            event.addString("AwsServiceName", awsException.getServiceName());
        }

        if (awsException.getRequestId() != null) {
            event.addString("AwsRequestId", awsException.getRequestId());
        }
    }

    /**
     * Records a single counter metric.
     * @param context Android context
     * @param sourceName name (source) of the event to be created
     * @param metricName name of the metric
     * @param value metric data point
     */
    public static void recordCounter(Context context, String sourceName, String metricName, double value) {
        // Records at once on the calling thread; recordCounterAsync defers the work to the
        // scheduler.
        MetricsFactory metricsFactory = RichardApplication.fromContext(context).getMetricsFactory();
        recordCounter(metricsFactory, sourceName, metricName, value);
    }

    /**
     * Records a single counter metric data point
     * @param metricsFactory factory for creating {@link com.amazon.client.metrics.MetricEvent} instances
     * @param sourceName name of the source
     * @param metricName name of the metric to record
     * @param value counter data point measured
     */
    public static void recordCounter(MetricsFactory metricsFactory, String sourceName, String metricName, double value) {
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", sourceName);
        metricEvent.addCounter(metricName, value);
        metricsFactory.record(metricEvent);
    }

    /**
     * Records a single counter metric asynchronously as a low priority task.
     * @param context Android context
     * @param sourceName name (source) of the event to be created
     * @param metricName name of the metric
     * @param metricValueSupplier supplier for the value of the metric that is only created
     *                            when the metric is being recorded
     */
    public static void recordCounterAsync(final Context context, final String sourceName,
                                          final String metricName, final Supplier<Double> metricValueSupplier) {

        final RichardApplication richardApplication = RichardApplication.fromContext(context);
        recordCounterAsync(richardApplication.getTaskScheduler(), richardApplication.getMetricsFactory(),
                sourceName, metricName, metricValueSupplier);
    }

    /**
     * Records a single counter metric asynchronously on the given scheduler; a null value is not recorded.
     */
    public static void recordCounterAsync(
            TaskScheduler taskScheduler, final MetricsFactory metricsFactory, final String sourceName,
            final String metricName, final Supplier<Double> metricValueSupplier) {
        // The supplier runs on the scheduler thread at execution time, not at call time. A null
        // result is reported through dCheck and nothing is recorded.
        taskScheduler.schedule(new Runnable() {
                                   @Override
                                   public void run() {
                                       Double metricValue = metricValueSupplier.get();
                                       if (metricValue == null) {
                                           AndroidUtils.dCheck(LOGGER, "Metric to be logged has a value of null. Not logging metric:"
                                                   + " source={}, name={}", sourceName, metricName);
                                       } else {
                                           MetricEvent metricEvent = metricsFactory.createMetricEvent(
                                                   "IhmRichard-prod", sourceName);
                                           metricEvent.addCounter(metricName, metricValue);
                                           metricsFactory.record(metricEvent);
                                       }
                                   }
                               },
                TaskPriority.LOW);
    }

    /**
     * Records a single timer metric data point
     * @param context Android context
     * @param sourceName name (source) of the event to be created
     * @param metricName name of the metric to record
     * @param timerValue timing data point measured (in ms)
     */
    public static void recordTimer(Context context, String sourceName, String metricName, double timerValue) {
        MetricsFactory metricsFactory = RichardApplication.fromContext(context).getMetricsFactory();
        recordTimer(metricsFactory, sourceName, metricName, timerValue);
    }

    /**
     * Records a single timer metric data point
     * @param metricsFactory factory for creating {@link com.amazon.client.metrics.MetricEvent} instances
     * @param sourceName name of the source
     * @param metricName name of the metric to record
     * @param timerValue timing data point measured (in ms)
     */
    public static void recordTimer(
            MetricsFactory metricsFactory,
            String sourceName,
            String metricName,
            double timerValue) {
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", sourceName);
        metricEvent.addTimer(metricName, timerValue);
        metricsFactory.record(metricEvent);
    }

    private static void doRecordOneTimeEvent(
            final Context context,
            final TaskScheduler taskScheduler,
            final FenceClient fenceClient,
            final MetricsFactory metricsFactory,
            final String metricName) {
        // The persistent flags live in the "pref_sign_out_persistent" preferences file.
        final SharedPreferences persistentPreferences = context.getSharedPreferences(
                "pref_sign_out_persistent",
                Context.MODE_PRIVATE);

        // Example: metricName "SignIn" gives the key and counter name "OneTimeEventFired_SignIn".
        final String marketplaceSpecificMetricName = String.format("%s_%s",
                "OneTimeEventFired",
                metricName);

        // Either the persisted flag or the in-memory flag suppresses the event. The persisted flag
        // is set only after a successful call.
        if (persistentPreferences.getBoolean(marketplaceSpecificMetricName, false)
                || Boolean.TRUE.equals(FIRST_TIME_EVENT_IN_MEMORY_CACHE.get(metricName))) {
            // Already stored as fired, or already dispatched during this process lifetime.
            LOGGER.debug("Already fired event {}, not emitting.", metricName);
            return;
        }

        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod",
                "OneTimeEvent");
        // Both counters start at 0, so every recorded outcome carries them. Success raises the
        // named counter to 1 and failure raises Error to 1; cancellation records both at 0.
        metricEvent.addCounter("Error", 0);
        metricEvent.addCounter(marketplaceSpecificMetricName, 0);

        RecordBusinessMetricsInput input = new RecordBusinessMetricsInput(metricName);

        final CancellableCallback<Void> callback = new CancellableCallback<Void>() {
            @Override
            public void onCancel() {
                LOGGER.debug("recordBusinessMetrics onCancel for {}", metricName);
                metricsFactory.record(metricEvent);
            }

            @Override
            public void onSuccess(Void result) {
                LOGGER.debug("recordBusinessMetrics onSuccess {}", metricName);
                // remember to only emit the event once
                persistentPreferences.edit().putBoolean(marketplaceSpecificMetricName, true).apply();
                metricEvent.addCounter(marketplaceSpecificMetricName, 1);
                metricsFactory.record(metricEvent);
            }

            @Override
            public void onException(Exception ex) {
                LOGGER.error("Error recording business metric {}", metricName, ex);
                annotate(metricEvent, ex);
                metricEvent.addCounter("Error", 1);
                metricsFactory.record(metricEvent);
                new ErrorReporter(context, ex, "BusinessMetrics").report();
            }
        };
        // Set before scheduling, so a repeat call made while the task is pending returns early.
        FIRST_TIME_EVENT_IN_MEMORY_CACHE.put(metricName, true);
        taskScheduler.schedule(new ExceptionHandlingAsyncTask<Void, Void, Void>(callback) {
            @Override
            protected Void doInBackgroundInternal(Void[] params) throws Exception {
                fenceClient.newRecordBusinessMetricsCall().call(input);
                return null;
            }
        });
    }

    /**
     * Records an event to track one time occurrences of some business metric. For example, recording
     * "user sign in" event. Once recorded successfully, the event is remembered in persistent
     * preferences and not emitted again.
     *
     * Example metric names:
     * - "SignIn"
     *
     * @param context Android context
     * @param metricName java camel case with no spaces
     */
    public static void recordOneTimeEvent(
            final Context context,
            final String metricName) {


        final RichardApplication richardApplication = RichardApplication.fromContext(context);
        final TaskScheduler taskScheduler = richardApplication.getTaskScheduler();
        final FenceClient fenceClient = richardApplication.getFenceClient();
        final MetricsFactory metricsFactory = richardApplication.getMetricsFactory();

        doRecordOneTimeEvent(context, taskScheduler, fenceClient, metricsFactory, metricName);
    }

    /**
     * Checks the ref tag for compliance with max length (32 chars). Rather than breaking the
     * code execution logs a warning so that the calling app can keep running.
     * The ref tag string is always returned, even if it's too long.
     *
     * @param refTag ref tag string to verify
     * @return the same argument that was passed in
     */
    public static String checkRefTag(final String refTag) {
        // Null or over-length tags are returned unchanged; the only effect is a warning for tags
        // longer than 32 characters.
        if ((refTag != null) && (refTag.length() > 32)) {
            LOGGER.warn("Ref tag too long; max allowed length is 32 characters: {}", refTag);
        }
        return refTag;
    }

    /**
     * Adds a few counters to {@code event} for the purposes of partitioning based on type of failure.
     *
     * @param event Metrics event that will be annotated
     * @param errorClassification target error classification
     */
    public static void addErrorClassification(MetricEvent event, ErrorClassification errorClassification) {
        for (Map.Entry<ErrorClassification, String> entry
                : ERROR_CLASSIFICATION_TO_METRIC_SOURCE.entrySet()) {

            // Every mapped classification gets a counter: 1 for the match and 0 for the rest. A
            // null classification yields all zeros.
            event.addCounter(entry.getValue(), (errorClassification == entry.getKey()) ? 1 : 0);
        }
    }
}
