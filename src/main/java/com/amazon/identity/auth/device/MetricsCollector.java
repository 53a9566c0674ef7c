package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.PeriodicMetricReporterImpl;

import java.util.concurrent.TimeUnit;

public final class MetricsCollector {

	private static final String TAG = "lg";
	private PeriodicCollector periodicCollector;
	private static MetricsCollector instance;
	
	/**
	 * If metrics are disabled or reporter setup throws, periodicCollector stays null and every
	 * counter call becomes a no-op. The error is logged, not rethrown.
	 */
	private MetricsCollector(Context context) {
		if (MetricsConfig.isEnabled()){			
			try {
				periodicCollector = new PeriodicCollector(context);
			} catch (Exception exception) {
				Logger2.logError(TAG, "Cannot initialize PeriodicMetricsCollector", exception);
			}
		}
	}
	
	/**
	 * Synchronized so concurrent first calls build a single instance. Later calls ignore their
	 * context argument.
	 */
	public static synchronized MetricsCollector getInstance(Context parentContext) {
		if (instance == null) {
			instance = new MetricsCollector(parentContext);
		}
		return instance;
	}
	
	/*
	 * For a counter that is NOT related to another counter, use incrementCounter(String).
	 * The count is added to the periodically reported metric event.
	 * */
	public void incrementCounter(String counterName) {
		// The enabled flag is checked again on each call, not just at construction.
		if (MetricsConfig.isEnabled() && periodicCollector != null && periodicCollector.metricEvent != null) {
			periodicCollector.metricEvent.incrementCounter(counterName, 1.0);
		}
	}
	
	/*
	 * For a counter that is related to another counter, use MetricCounter.
	 * MetricCounter can be created by MetricsCollector.createCounter(String).
	 * When metrics are unavailable, a no-op counter is returned.
	 * */
	public MetricCounter createCounter(String counterName) {
		MetricCounter myCounter;
		if (MetricsConfig.isEnabled() && periodicCollector != null && periodicCollector.metricEvent != null) {
			myCounter = new EventMetricCounter(periodicCollector.metricEvent, counterName);			
		}
		else {
			myCounter = new MetricCounter.NoOpMetricCounter(counterName);
		}
		return myCounter;
	}
	
	/**
	 * Counters added to metricEvent belong to the reporter, which aggregates them and reports
	 * every five minutes.
	 */
	static class PeriodicCollector {
		private final PeriodicMetricReporter reporter;
		final MetricEvent metricEvent;
		
		PeriodicCollector(Context parentContext) {
		   
			// Get the Metrics factory singleton object for the Application context. 
			// The MetricsFactory object is used to create a reporter. 
			final MetricsFactory metricsFactory = AndroidMetricsFactoryImpl.getInstance(parentContext);
        
			// Get a periodic reporter from the MetricsFactory
			reporter = new PeriodicMetricReporterImpl(metricsFactory, parentContext.getPackageName(), "MAPAndroidPeriodicMetric");
			// Aggregate the metrics over a period of time, set the period to 5 minutes.
			reporter.startRecordingPeriodically(5, TimeUnit.MINUTES); 
        
			// The reporter's MetricEvent holds the counters
			metricEvent = reporter.getMetricEvent();
		}
	}
}
