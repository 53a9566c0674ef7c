/*
 * Wraps another metrics factory so that every event it creates is filed under a renamed program.
 * Each overridden create method passes its program argument through the supplied ProgramRenamer
 * and hands the result, with all other arguments unchanged, to the superclass's delegating call.
 * The renamer is consulted on every creation rather than once, so a renamer whose answer depends
 * on changing state affects only events created after the change. Calls not overridden here, such
 * as recording an event, go to the superclass untouched.
 */
package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.GenericClickStreamMetricEvent;
import com.google.common.base.Preconditions;

public class ProgramRenamingMetricsFactory extends DelegatingMetricsFactory {

	/**
	 * Supplies the program name each event is created under; it receives the caller's program
	 * string as is, and its return value is exactly what the delegate sees.
	 */
	public interface ProgramRenamer {
		public String renameProgram(String program);
	}

	private final ProgramRenamer programRenamer;

	public ProgramRenamingMetricsFactory(MetricsFactory delegate, ProgramRenamer programRenamer) {
		super(delegate);
		// Fails fast with a NullPointerException at construction, so a missing renamer surfaces
		// here and not on the first event.
		this.programRenamer = Preconditions.checkNotNull(programRenamer);
	}

	@Override
	public MetricEvent createMetricEvent(String program, String methodOrOperation) {
		// For example, with a renamer that appends "-dev", createMetricEvent("IhmRichard-prod",
		// "AppVersion") reaches the delegate as ("IhmRichard-prod-dev", "AppVersion").
		return super.createMetricEvent(this.programRenamer.renameProgram(program), methodOrOperation);
	}

	@Override
	public MetricEvent createMetricEvent(String program, String methodOrOperation, MetricEventType type) {
		return super.createMetricEvent(this.programRenamer.renameProgram(program), methodOrOperation, type);
	}

	@Override
	public MetricEvent createMetricEvent(String program, String methodOrOperation, MetricEventType type, boolean menloEventEnabled) {
		return super.createMetricEvent(this.programRenamer.renameProgram(program), methodOrOperation, type, menloEventEnabled);
	}

	@Override
	public MetricEvent createConcurrentMetricEvent(String program, String methodOrOperation) {
		return super.createConcurrentMetricEvent(this.programRenamer.renameProgram(program), methodOrOperation);
	}

	@Override
	public MetricEvent createConcurrentMetricEvent(String program, String methodOrOperation, MetricEventType type) {
		return super.createConcurrentMetricEvent(this.programRenamer.renameProgram(program), methodOrOperation, type);
	}

	@Override
	public MetricEvent createConcurrentMetricEvent(String program, String methodOrOperation, MetricEventType type, boolean menloEventEnabled) {
		return super.createConcurrentMetricEvent(this.programRenamer.renameProgram(program), methodOrOperation, type, menloEventEnabled);
	}

	@Override
	public ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String methodOrOperation) {
		return super.createClickStreamMetricEvent(this.programRenamer.renameProgram(program), methodOrOperation);
	}

	@Override
	public ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String methodOrOperation, MetricEventType type) {
		return super.createClickStreamMetricEvent(this.programRenamer.renameProgram(program), methodOrOperation, type);
	}

	/**
	 * The second argument is named serviceName here but is forwarded in the same position,
	 * unrenamed, like methodOrOperation in the other overloads.
	 */
	@Override
	public ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String serviceName, MetricEventType type, boolean isEligibleForClickStream) {
		return super.createClickStreamMetricEvent(this.programRenamer.renameProgram(program), serviceName, type, isEligibleForClickStream);
	}

	/**
	 * Only the program is renamed; purpose, operation and client ID reach the delegate unchanged.
	 */
	@Override
	public GenericClickStreamMetricEvent createClickStreamWeblabTrigger(String program, String purpose, String methodOrOperation, String clientId) {
		return super.createClickStreamWeblabTrigger(this.programRenamer.renameProgram(program), purpose, methodOrOperation, clientId);
	}

}
