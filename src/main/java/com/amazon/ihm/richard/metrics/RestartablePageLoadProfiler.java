/*
 * Lets a page-load profile be suspended and resumed with the page lifecycle: onPause stops the
 * inherited event's "Time" timer and each finish-state timer, and onResume starts them all again.
 */
package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.MetricsFactory;

public class RestartablePageLoadProfiler extends PageLoadProfiler {
    public RestartablePageLoadProfiler(final MetricsFactory metricsFactory,
            final String programName) {
        super(metricsFactory, programName);
    }

    public void onResume() {
        metricEvent.startTimer("Time");
        for (String finishState : TIMER_FINISH_STATES) {
            metricEvent.startTimer(finishState);
        }
    }

    public void onPause() {
        metricEvent.stopTimer("Time");
        for (String finishState : TIMER_FINISH_STATES) {
            metricEvent.stopTimer(finishState);
        }
    }
}
