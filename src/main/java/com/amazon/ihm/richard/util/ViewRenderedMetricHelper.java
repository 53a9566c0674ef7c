package com.amazon.ihm.richard.util;

import android.view.View;
import android.view.ViewTreeObserver;

import com.amazon.ihm.richard.metrics.PageLoadProfiler;

/**
 * Helper class to report when a view has been rendered.
 */
public final class ViewRenderedMetricHelper {

    private ViewRenderedMetricHelper() {
    }

    /**
     * Reports success to the provided page profiler when the provided {@code view}
     * is laid out on screen.
     *
     * @param view View whose display will result in a success being logged.
     * @param pageLoadProfiler Profiler to report success to.
     */
    public static void logSuccessWhenDisplayed(View view, PageLoadProfiler pageLoadProfiler) {
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener
                = new PageProfilingGlobalLayoutListener(view, pageLoadProfiler);
        view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    private static final class PageProfilingGlobalLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private final View view;
        private final PageLoadProfiler pageLoadProfiler;

        private PageProfilingGlobalLayoutListener(
                View view, PageLoadProfiler pageLoadProfiler) {
            this.view = view;
            this.pageLoadProfiler = pageLoadProfiler;
        }

        @Override
        public void onGlobalLayout() {
            // Global layout fires on every layout pass; removing this listener first means
            // onSuccess is reported once per registration. The observer is fetched again because
            // the one used at registration may no longer be alive.
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            pageLoadProfiler.onSuccess();
        }
    }
}
