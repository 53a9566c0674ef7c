/*
 * Declares the metric operations a reporter offers: counters and timers recorded at once, counts
 * gathered in a pending event, and flush to record that event.
 */
package com.amazon.identity.auth.device;

public interface MetricsReporter2 {
	
	public void recordCounters(String counterName, String sessionId, String ... extraCounters);
	
	public void addCounters(String counterName, String ... extraCounters);
	
	public void countOnce(String counterName);
	
	public void incrementCounter(String counterName, double value);
	
	public MetricCounter createCounter(String counterName);
	
	public void recordTimer(String timerName, String sessionId, long time);
	
	public void flush();
}
