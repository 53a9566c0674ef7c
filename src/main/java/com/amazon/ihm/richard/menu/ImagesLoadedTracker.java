/*
 * Counts loaded images against a target and calls a callback once the count reaches it. The target
 * is set or grown separately, and each change rechecks completion.
 */
package com.amazon.ihm.richard.menu;

import android.os.SystemClock;

import com.amazon.ihm.richard.concurrency.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the loading status of a list of images.
 */
public class ImagesLoadedTracker {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImagesLoadedTracker.class);

    private int numImagesLoaded;
    private int numImagesToLoad;
    private boolean finished;
    private long startTime;
    private Callback onAllImagesLoadedCallback;

    public ImagesLoadedTracker(Callback onAllImagesLoaded) {
        // Starts finished, so loads reported before a target is set only raise the count and
        // trigger nothing.
        this.finished = true;
        this.onAllImagesLoadedCallback = onAllImagesLoaded;
    }

    public void onSingleImageLoaded() {
        LOGGER.debug("Single image loaded.");

        numImagesLoaded++;

        // Example: a target of 3 with 1 image already loaded leaves finished false. The third load
        // makes 3 >= 3 and fires the callback once; later loads skip it because finished is true.
        if (!finished && numImagesLoaded >= numImagesToLoad) {
            finished = true;
            if (onAllImagesLoadedCallback != null) {
                LOGGER.debug("All images loaded; callback invoked after {} ms.", SystemClock.elapsedRealtime() - startTime);
                onAllImagesLoadedCallback.onSuccess();
            }
        }
    }

    public void setNumImagesToLoad(int numImagesToLoad) {
        LOGGER.debug("Waiting for {} images.", numImagesToLoad);
        startTime = SystemClock.elapsedRealtime();
        this.numImagesToLoad = numImagesToLoad;
        updateFinishedStatusAndInvokeCallbackIfNeeded();
    }

    public void appendNumImagesToLoad(int numImagesToAppend) {
        // A zero target goes through setNumImagesToLoad, which also restarts the timer.
        if (numImagesToLoad == 0) {
            setNumImagesToLoad(numImagesToAppend);
        } else {
            numImagesToLoad += numImagesToAppend;
            updateFinishedStatusAndInvokeCallbackIfNeeded();
        }
    }

    public void setOnAllImagesLoadedCallback(Callback callback) {
        onAllImagesLoadedCallback = callback;

        if (isFinished()) {
            onAllImagesLoadedCallback.onSuccess();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void reset() {
        finished = true;
        numImagesToLoad = 0;
        numImagesLoaded = 0;
    }

    private void updateFinishedStatusAndInvokeCallbackIfNeeded() {
        // Unlike onSingleImageLoaded, this calls the callback whenever the counts are met, even if
        // the tracker was already finished. A target of 0 completes at once.
        finished = numImagesLoaded >= numImagesToLoad;

        if (isFinished() && onAllImagesLoadedCallback != null) {
            onAllImagesLoadedCallback.onSuccess();
        }
    }
}
