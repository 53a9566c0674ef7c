// Stand-in for the metrics client's PeriodicMetricReporterImpl (com.amazon.client.metrics, not served by any registry): records its event on a timer thread.
package com.amazon.client.metrics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Records its event through the factory once per period, on a daemon thread, when the event holds
 * any data, and then clears it.
 */
public class PeriodicMetricReporterImpl implements PeriodicMetricReporter {
    private final MetricsFactory metricsFactory;
    private final MetricEvent metricEvent;
    private ScheduledExecutorService executor;

    public PeriodicMetricReporterImpl(final MetricsFactory metricsFactory, final String program,
                                      final String source) {
        this.metricsFactory = metricsFactory;
        this.metricEvent = metricsFactory.createConcurrentMetricEvent(program, source);
    }

    @Override
    public MetricEvent getMetricEvent() {
        return metricEvent;
    }

    @Override
    public synchronized void startRecordingPeriodically(final long period, final TimeUnit unit) {
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                final Thread thread = new Thread(runnable, "PeriodicMetricReporter");
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                synchronized (metricEvent) {
                    if (!metricEvent.getAsDataPoints().isEmpty()) {
                        metricsFactory.record(metricEvent);
                        metricEvent.clear();
                    }
                }
            }
        }, period, period, unit);
    }
}
