package com.amazon.ihm.richard.util;

import android.graphics.drawable.Drawable;

import com.amazon.ihm.richard.menu.ImagesLoadedTracker;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Request listener that reports each loaded or failed image to an {@link ImagesLoadedTracker}.
 */
public class ImagesLoadedTrackerRequestListener implements RequestListener<Drawable> {
    private final ImagesLoadedTracker imagesLoadedTracker;

    /**
     * @param imagesLoadedTracker Tracker to report loaded images to, may be null.
     * @param numImagesToLoad     Number of images to track for this particular view.
     */
    public ImagesLoadedTrackerRequestListener(ImagesLoadedTracker imagesLoadedTracker, int numImagesToLoad) {
        if (imagesLoadedTracker != null) {
            // Each construction adds to the tracker's expected total, so one listener should be
            // made per tracked view.
            imagesLoadedTracker.appendNumImagesToLoad(numImagesToLoad);
        }
        this.imagesLoadedTracker = imagesLoadedTracker;
    }

    @Override
    public boolean onResourceReady(
            Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
            boolean isFirstResource) {
        if (imagesLoadedTracker != null) {
            imagesLoadedTracker.onSingleImageLoaded();
        }
        // Returning false lets Glide go on and set the resource on the target.
        return false;
    }

    @Override
    public boolean onLoadFailed(
            GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // A failed image still counts as finished, so one failure does not hold the tracker back.
        if (imagesLoadedTracker != null) {
            imagesLoadedTracker.onSingleImageLoaded();
        }
        return false;
    }
}
