package com.amazon.ihm.richard.metrics;

import android.os.SystemClock;

import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsException;
import com.amazon.client.metrics.MetricsFactory;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility allows for easy monitoring of the code execution between two opposite
 * signals (i.e., begin/end handlers). The latency and state (on success, on error, on abandoned)
 * of the operation will be recorded. Recorded metrics:
 * - "Abandoned=1" counter if the operation is abandoned;
 * - "Error=1" counter if a failure is detected;
 * - "Time=123" timer for the total running time;
 * - "TimeAbandoned=123" timer for the total running time if the operation is abandoned;
 * - "TimeError=123" timer for the total running time if a failure is detected;
 * - "TimeSuccess=123" timer for the total running time if a successful completion is detected;
 * Note that {@link com.amazon.client.metrics.MetricEvent} specifics allow the easy post-processing
 * of these values such that it would be possible to partition based on per-outcome latency.
 */
public class PageLoadProfiler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PageLoadProfiler.class);

    private static final String METRIC_NAMESPACE = "IhmRichard-prod";

    private static final String TIME = "Time";
    private static final String TIME_ABANDONED = "TimeAbandoned";
    private static final String TIME_ERROR = "TimeError";
    private static final String TIME_SUCCESS = "TimeSuccess";
    private static final String ABANDONED = "Abandoned";
    private static final String ERROR = "Error";

    protected static final List<String> TIMER_FINISH_STATES = Arrays.asList(
            TIME_ABANDONED,
            TIME_ERROR,
            TIME_SUCCESS);

    private final MetricsFactory metricsFactory;
    /**
     * Internal writes go to this event directly and bypass the reserved-name checks of
     * exposableMetricEvent.
     */
    protected final MetricEvent metricEvent;

    private final MetricEvent exposableMetricEvent;

    /**
     * 0 while the profiler is running, 1 once it has finished.
     */
    private final AtomicInteger state = new AtomicInteger(0);

    private long startTimeMs;
    private long stopTimeMs;
    private long injectedTimeMs;

    /**
     * Creates a new profiler and starts it unconditionally.
     * @param metricsFactory metric factory to be used to create the events
     * @param sourceName source name of the event
     */
    public PageLoadProfiler(final MetricsFactory metricsFactory, final String sourceName) {
        this.startTimeMs = -1;
        this.stopTimeMs = -1;
        this.metricsFactory = metricsFactory;
        this.metricEvent = this.metricsFactory.createConcurrentMetricEvent(METRIC_NAMESPACE, sourceName);
        this.exposableMetricEvent = new ExposableMetricEvent(metricEvent);

        this.metricEvent.startTimer(TIME);
        // Uses the elapsedRealtime clock base, so timeOfStartMs passed to the other constructor
        // must use the same base.
        this.startTimeMs = SystemClock.elapsedRealtime();

        // initialize sub timers
        for (final String timer : TIMER_FINISH_STATES) {
            // All finish-state timers run from the start; at finish, only the one matching the
            // outcome is kept.
            this.metricEvent.startTimer(timer);
        }

        // partitioning counters
        this.metricEvent.addCounter(ABANDONED, 0);
        this.metricEvent.addCounter(ERROR, 0);
    }

    public PageLoadProfiler(final MetricsFactory metricsFactory,
                            final String sourceName,
                            final long timeOfStartMs) {
        this(metricsFactory, sourceName);
        // The start must not be later than construction. Example: constructed at 5000 with
        // timeOfStartMs 4200 adds 800 ms under Time and under each finish-state name, and
        // getStartTime then returns 4200.
        Preconditions.checkArgument(timeOfStartMs <= startTimeMs);

        // adjust times of start
        long timerAdjustment = startTimeMs - timeOfStartMs;
        this.startTimeMs = timeOfStartMs;

        // update timers
        this.metricEvent.addTimer(TIME, timerAdjustment);
        for (final String timer : TIMER_FINISH_STATES) {
            this.metricEvent.addTimer(timer, timerAdjustment);
        }
    }

    /**
     * Allow the caller to add custom timers and counters.
     * NOTE: See the caveats on {@link ExposableMetricEvent} regarding reserved
     *       metric keys.
     *
     * @return augmentable {@link MetricEvent} with additional constraints so that
     * caller doesn't override internal values.
     */
    public MetricEvent getMetricEvent() {
        return exposableMetricEvent;
    }

    /**
     * Adds externally measured time (in ms) to the total running time and to every
     * finish-state timer.
     */
    public void injectTime(long injectedTime) {
        // Injected time is added to every timer and to getTime, but startTimeMs is left unchanged.
        // Calls made after finishing still update the event and getTime, although the event has
        // already been recorded.
        this.metricEvent.addTimer(TIME, injectedTime);
        this.injectedTimeMs += injectedTime;

        // update metrics for successful completion of the event.
        for (final String timer : TIMER_FINISH_STATES) {
            this.metricEvent.addTimer(timer, injectedTime);
        }
    }

    /**
     * Finishes the profiler in the abandoned state: sets the "Abandoned" counter, stops the
     * total running time and records the event.
     */
    public void onAbandoned() {
        this.finishWithState(TIME_ABANDONED);
    }

    /**
     * Finishes the profiler in the success state.
     */
    public void onSuccess() {
        this.finishWithState(TIME_SUCCESS);
    }

    /**
     * Finishes the profiler in the error state: sets the "Error" counter and annotates the
     * event with the exception.
     *
     * @param ex an exception describing the error
     */
    public void onError(final Exception ex) {
        this.finishWithState(TIME_ERROR, ex);
    }

    /**
     * Gets the running time including injected time.
     * @return time in ms, or -1 if the profiler was not started or has not finished.
     */
    public long getTime() {
        if (startTimeMs == -1 || stopTimeMs == -1) {
            return -1;
        }

        // Example: start 1000, stop 1600 and 200 ms injected give 800.
        return stopTimeMs - startTimeMs + this.injectedTimeMs;
    }

    public long getStartTime() {
        return startTimeMs;
    }

    /**
     * Terminates the profiler instance in a given state. Only the first
     * call has an effect; later calls are ignored.
     *
     * @param endState the finish-state timer to keep
     * @param ex an exception (in case of an error)
     */
    private void finishWithState(final String endState, final Exception ex) {
        if (!state.compareAndSet(0, 1)) {
            // should only run once
            LOGGER.debug("Event ignored, profiler already finished.");
            return;
        }

        if (ex != null) {
            MetricsHelper.annotate(metricEvent, ex);
        }

        this.recordMetricEvent(endState);
    }

    /**
     * Terminates the profiler instance in a given state without an exception.
     *
     * @param endState the finish-state timer to keep
     */
    private void finishWithState(final String endState) {
        finishWithState(endState, null);
    }

    private void recordMetricEvent(final String endState) {
        this.metricEvent.stopTimer(TIME);
        // Setting stopTimeMs here is what makes getTime stop returning -1.
        this.stopTimeMs = SystemClock.elapsedRealtime();

        for (final String timer : TIMER_FINISH_STATES) {
            if (timer.equals(endState)) {
                // only capture timing process for the end state the user demarcated.
                this.metricEvent.stopTimer(timer);
            } else {
                // Removing the other finish timers leaves exactly one outcome timer in the event,
                // which allows latency to be partitioned per outcome.
                this.metricEvent.removeTimer(timer);
            }
        }

        if (TIME_ABANDONED.equals(endState)) {
            this.metricEvent.addCounter(ABANDONED, 1);
        }

        if (TIME_ERROR.equals(endState)) {
            this.metricEvent.addCounter(ERROR, 1);
        }

        // Recorded once only, because only the first finish call gets past the state check.
        this.metricsFactory.record(metricEvent);
    }

    /**
     * Guards {@link com.amazon.client.metrics.MetricEvent} for this profiler instance so
     * that a caller can't override the timers and counters reserved by the profiler
     * ("Time", the finish-state timers, "Abandoned" and "Error").
     *
     * Using a reserved name throws an {@link IllegalArgumentException}; operations that could
     * bypass these checks throw an {@link UnsupportedOperationException}.
     */
    private static class ExposableMetricEvent extends DelegatingMetricEvent {

        public ExposableMetricEvent(final MetricEvent metricEvent) {
            super(metricEvent);
        }

        @Override
        public void addTimer(final String name, final double duration) {
            assertNonReservedTimer(name);
            super.addTimer(name, duration);
        }

        @Override
        public void addTimer(final String name, final double duration, int count) {
            assertNonReservedTimer(name);
            super.addTimer(name, duration, count);
        }

        @Override
        public void startTimer(final String name) {
            assertNonReservedTimer(name);
            super.startTimer(name);
        }

        @Override
        public void stopTimer(final String name) {
            assertNonReservedTimer(name);
            super.stopTimer(name);
        }

        @Override
        public void removeTimer(final String name) {
            assertNonReservedTimer(name);
            super.removeTimer(name);
        }


        private void assertNonReservedTimer(final String timerName) {
            if (TIME.equals(timerName)) {
                throw new IllegalArgumentException(timerName + " is reserved by " + PageLoadProfiler.class.getSimpleName());
            }

            // Covers TimeAbandoned, TimeError and TimeSuccess, so callers can neither restart nor
            // remove an outcome timer.
            if (TIMER_FINISH_STATES.contains(timerName)) {
                throw new IllegalArgumentException(timerName + " is reserved by " + PageLoadProfiler.class.getSimpleName());
            }
        }

        @Override
        public void addCounter(final String name, final double delta) {
            assertNonReservedCounter(name);
            super.addCounter(name, delta);
        }

        @Override
        public void incrementCounter(final String name, final double delta) {
            assertNonReservedCounter(name);
            super.incrementCounter(name, delta);
        }

        @Override
        public void removeCounter(String name) {
            assertNonReservedCounter(name);
            super.removeCounter(name);
        }

        private void assertNonReservedCounter(final String counterName) {
            if (ABANDONED.equals(counterName)) {
                throw new IllegalArgumentException(counterName + " is reserved by " + PageLoadProfiler.class.getSimpleName());
            }

            if (ERROR.equals(counterName)) {
                throw new IllegalArgumentException(counterName + " is reserved by " + PageLoadProfiler.class.getSimpleName());
            }
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException("don't clear my metrics, bro");
        }

        @Override
        public void addDataPoint(final DataPoint datapoint) throws MetricsException {
            // Data points carry their own names and would bypass the per-name checks, so they are
            // rejected outright.
            throw new UnsupportedOperationException("addDataPoint unsupported in case you " +
                                                    "override a reserved metric");
        }

        @Override
        public void addDataPoints(List<DataPoint> datapoints) throws MetricsException {
            throw new UnsupportedOperationException("addDataPoint unsupported in case you " +
                                                    "override a reserved metric");
        }

        @Override
        public void restoreFromMap(Map<String, String> keywords) throws IllegalArgumentException{
            // Restoring from a map could overwrite the reserved entries in bulk, so it is rejected
            // as well.
            throw new UnsupportedOperationException("restoreFromMap unsupported in case you " +
                                                    "override a reserved metric");
        }
    }
}
