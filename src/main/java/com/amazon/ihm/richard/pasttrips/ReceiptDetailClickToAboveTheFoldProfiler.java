/*
 * Times a receipt detail from opening until its first screenful is laid out and every image in it
 * has loaded, reporting the outcome through PageLoadProfiler. A global-layout listener sums the
 * heights of the leading rows until they reach screenHeightPx, counting image rows on the way,
 * while callers report each finished image through incrementImageLoadedCount. Success is checked
 * when the screen first fills and after each reported image. Any vertical scroll or a missing
 * child view abandons the measurement, and success, abandonment and error all end in finish, which
 * removes both listeners.
 */
package com.amazon.ihm.richard.pasttrips;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.metrics.PageLoadProfiler;
import com.amazon.ihm.richard.util.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptDetailClickToAboveTheFoldProfiler extends PageLoadProfiler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptDetailClickToAboveTheFoldProfiler.class);

    private final RecyclerView recyclerView;
    private final int screenHeightPx;

    /**
     * Counts images reported as loaded; success needs it to equal the image total.
     */
    private int numberOfImagesCurrentlyLoaded;
    /**
     * Reset to zero and recounted on each layout pass until the screen is filled, then left fixed.
     */
    private int totalNumberOfImagesInFirstLoad;
    /**
     * Once true, later layout passes return at once, freezing the image total.
     */
    private boolean layoutFilled;
    /**
     * Keeps onSuccess from firing again after the measurement has ended.
     */
    private boolean finished;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private RecyclerView.OnScrollListener onScrollListener;

    /**
     * @param recyclerView The final recyclerView which is presented to the user.
     */
    public ReceiptDetailClickToAboveTheFoldProfiler(MetricsFactory metricsFactory, String operationName, RecyclerView recyclerView, int screenHeightPx) {
        super(metricsFactory, operationName);
        this.recyclerView = recyclerView;
        this.screenHeightPx = screenHeightPx;
        // Both listeners are attached in the constructor, so the profiler should exist before the
        // list lays out or scrolls.
        setupLayoutListener();
        setupScrollListener();
    }

    private void setupLayoutListener() {
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (layoutFilled) {
                    return;
                }
                // The cast assumes a LinearLayoutManager; any other layout manager throws
                // ClassCastException here.
                int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int renderedHeightPx = 0;
                totalNumberOfImagesInFirstLoad = 0;
                for (int i = 0; i <= lastVisibleItemPosition; i++) {
                    View view = recyclerView.getLayoutManager().getChildAt(i);
                    // A missing child means heights can't be summed, so the run is abandoned
                    // rather than reported with a wrong count.
                    if (view == null) {
                        AndroidUtils.dCheck(LOGGER, "View is null when attempting to determine rendered height");
                        onAbandoned();
                        return;
                    }
                    // view type 2 is an item row carrying an image
                    if (recyclerView.getAdapter().getItemViewType(i) == 2) {
                        totalNumberOfImagesInFirstLoad++;
                    }
                    renderedHeightPx += view.getHeight();
                    // For example, with screenHeightPx 1920 and rows 600 px tall, the sum reaches
                    // 2400 at the fourth row, so only rows 0 to 3 count toward images; if the
                    // visible rows never reach the height, the loop ends and the next layout pass
                    // tries again.
                    if (renderedHeightPx >= screenHeightPx) {
                        layoutFilled = true;
                        // Images may already have loaded before the screen filled, so success is
                        // checked right away.
                        checkIfVisibleImagesAreLoaded();
                        return;
                    }
                }
            }
        };
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    private void setupScrollListener() {
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any nonzero vertical movement abandons the run, because the first screen is no
                // longer what the user sees; horizontal scrolling is ignored.
                if (Math.abs(dy) > 0) {
                    onAbandoned();
                }
            }
        };
        recyclerView.addOnScrollListener(onScrollListener);
    }

    private void checkIfVisibleImagesAreLoaded() {
        // For example, with three images in the first screen, the third increment calls onSuccess
        // if the layout has filled.
        if (!finished && numberOfImagesCurrentlyLoaded == totalNumberOfImagesInFirstLoad) {
            onSuccess();
        }
    }

    /**
     * Setting finished before removing the listeners stops later image reports from calling
     * onSuccess again.
     */
    private void finish() {
        finished = true;
        recyclerView.removeOnScrollListener(onScrollListener);
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public void onAbandoned() {
        super.onAbandoned();
        finish();
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        finish();
    }

    @Override
    public void onError(Exception exception) {
        super.onError(exception);
        finish();
    }

    /**
     * Call once per image that finishes loading; each call rechecks whether the first screen is
     * complete.
     */
    public void incrementImageLoadedCount() {
        // Kept on the main thread, where the layout listener also reads and writes the counters
        // without synchronization.
        StricterMode.expectMainThread();
        numberOfImagesCurrentlyLoaded++;
        checkIfVisibleImagesAreLoaded();
    }
}
