/*
 * Records metrics through the Android metrics factory in two ways. recordCounters and recordTimer
 * each build a new event and record it at once. addCounters, countOnce, incrementCounter and
 * createCounter add to one shared concurrent event created in the constructor, which holds its
 * counts until flush records it and then clears it.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

class MetricsRecorder2 implements MetricsReporter2 {

	private static final String TAG = "com.amazon.identity.auth.device.lh";
	private final MetricsFactory factory;
	private final MetricEvent event;


	MetricsRecorder2(Context context, String namespace, String metricTimer) {
		factory = AndroidMetricsFactoryImpl.getInstance(context);
		event = factory.createConcurrentMetricEvent(namespace, metricTimer);
	}


	@Override
	public void recordCounters(String counterName, String sessionId,
			String ... extraCounters) {

		// The counter name becomes the new event's namespace; only the extra names are incremented
		// as counters.
		MetricEvent metrics = createMetricEvent(counterName, sessionId);
		for (String counter : extraCounters) {
			metrics.incrementCounter(counter, 1.0);
		}
		factory.record(metrics);
	}


	@Override
	public void recordTimer(String timerName, String sessionId, long time) {
		MetricEvent metrics = createMetricEvent(timerName, sessionId);
		// the timer is named after the event's source
		metrics.addTimer(sessionId, time);
		factory.record(metrics);
	}
	

	private MetricEvent createMetricEvent(String nameSpace, String importantWord){
        
		return factory.createMetricEvent(nameSpace, importantWord);
	}


	@Override
	public void addCounters(String counterName, String ... extraCounters) {
		event.addCounter(counterName, 1.0);
		if (extraCounters != null) {
			for (String counter : extraCounters) {
				// Each extra name is prefixed with the main name and a colon, so "login" with
				// "fail" gives "login:fail".
				event.addCounter(counterName + ":" + counter, 1.0);
			}
		}
	}


	@Override
	public void countOnce(String counterName) {
		event.incrementCounter(counterName, 1.0);
	}
	

	/**
	 * Rounds to one decimal place: 2.46 becomes round(24.6) = 25, then 2.5.
	 */
	@Override
	public void incrementCounter(String metricName, double value) {
		// rounding
		event.incrementCounter(metricName, Math.round(value * 10) / 10.0);
	}



	@Override
	public MetricCounter createCounter(String counterName) {
		return new EventMetricCounter(event, counterName);
	}


	@Override
	public void flush() {
		factory.record(event);
		// Clearing after recording starts the next batch empty; clearing first would record an
		// empty event.
		event.clear();
	}
}
