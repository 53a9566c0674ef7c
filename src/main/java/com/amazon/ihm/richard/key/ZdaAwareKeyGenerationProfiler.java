/*
 * Profiles a page load and splits its timing across two timers by whether Zda was available.
 * TimeZda and TimeNoZda both start at construction. On success the matching timer is stopped and
 * the other removed, unless suppression is on (the default), in which case both are removed.
 * Abandonment and errors remove both, and each outcome is then passed to the wrapped
 * PageLoadProfiler.
 */
package com.amazon.ihm.richard.key;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;

final class ZdaAwareKeyGenerationProfiler {

    private final PageLoadProfiler pageLoadProfiler;
    /**
     * Starts as true, so a Zda timer is reported only if suppressZdaTimer(false) is called before
     * onSuccess.
     */
    private boolean suppressZdaTimer = true;

    public ZdaAwareKeyGenerationProfiler(
            MetricsFactory metricsFactory,
            String pageName) {
        pageLoadProfiler = new PageLoadProfiler(metricsFactory, pageName);
        // Both timers start together because availability is known only when onSuccess is called.
        startZdaTimers();
    }

    public void suppressZdaTimer(boolean suppressZdaTimer) {
        StricterMode.expectMainThread();
        this.suppressZdaTimer = suppressZdaTimer;
    }

    public void onAbandoned() {
        StricterMode.expectMainThread();
        removeZdaTimers();
        pageLoadProfiler.onAbandoned();
    }

    public void onSuccess(boolean zdaAvailable) {
        StricterMode.expectMainThread();
        // When suppressed, neither timer is kept whatever zdaAvailable says, and only the
        // underlying page-load success is reported.
        if (suppressZdaTimer) {
            removeZdaTimers();
        } else if(zdaAvailable) {
            // Stops one timer and removes the other, so exactly one of the two is recorded for
            // this load.
            pageLoadProfiler.getMetricEvent().stopTimer("TimeZda");
            pageLoadProfiler.getMetricEvent().removeTimer("TimeNoZda");
        } else {
            pageLoadProfiler.getMetricEvent().removeTimer("TimeZda");
            pageLoadProfiler.getMetricEvent().stopTimer("TimeNoZda");
        }
        pageLoadProfiler.onSuccess();
    }

    public void onError(Exception e) {
        StricterMode.expectMainThread();
        removeZdaTimers();
        pageLoadProfiler.onError(e);
    }

    public MetricEvent getMetricEvent() {
        return pageLoadProfiler.getMetricEvent();
    }

    private void startZdaTimers() {
        pageLoadProfiler.getMetricEvent().startTimer("TimeZda");
        pageLoadProfiler.getMetricEvent().startTimer("TimeNoZda");
    }

    private void removeZdaTimers() {
        pageLoadProfiler.getMetricEvent().removeTimer("TimeZda");
        pageLoadProfiler.getMetricEvent().removeTimer("TimeNoZda");
    }

}
