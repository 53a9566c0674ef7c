/*
 * Requests a set of images ahead of display and waits for all of them in the background.
 * onPreExecute, on the main thread, starts one Glide load per URL at the given bounds and queues
 * the resulting futures; doInBackground then blocks on each future in turn. The result is null
 * when every load completes, or the first InterruptedException or ExecutionException, after which
 * the futures still queued are not waited on. The futures queue is the only state the two phases
 * share.
 */
package com.amazon.ihm.richard.pasttrips;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.metrics.InstrumentedGlide;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.bumptech.glide.request.FutureTarget;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefetchImagesTask extends AsyncTask<Void, Void, Exception> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrefetchImagesTask.class);

    private final RichardApplication context;
    private final Set<String> urls;
    private final Bounds imageBounds;
    private final Queue<Future> futures;
    private final String metricsSource;

    public PrefetchImagesTask(Context context, Set<String> urls, Bounds imageBounds, String metricsSource) {
        this.context = RichardApplication.fromContext(context);
        this.urls = urls;
        this.imageBounds = imageBounds;
        this.metricsSource = metricsSource;
        // Capacity matches the URL count because exactly one future is queued per URL.
        this.futures = new ArrayDeque<>(urls.size());
    }

    @Override
    protected final void onPreExecute() {
        for (String url : urls) {
            FutureTarget<Drawable> future = InstrumentedGlide
                    .load(context, url, metricsSource, "ImagePrefetch")
                    .into(imageBounds.width, imageBounds.height);
            this.futures.add(future);
        }

        // Records how many loads were requested, not how many succeeded, since it runs before any
        // future is awaited.
        MetricsHelper.recordCounter(
                context,
                metricsSource,
                "PrefetchedImageCount",
                urls.size());
    }

    @Override
    protected final Exception doInBackground(Void... params) {
        while (!futures.isEmpty()) {
            try {
                // poll removes the head future and get blocks until that load finishes, so the
                // loop makes exactly urls.size() waits when nothing fails.
                futures.poll().get();
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("Failed to prefetch images: ", e);
                // Returning here stops at the first failure and hands the exception to the task's
                // result.
                return e;
            }
        }

        return null;
    }

    public static class Bounds {
        public final int height;
        public final int width;

        /**
         * Height comes first here while the load is sized width then height; for example, new
         * Bounds(200, 100) requests images 100 wide by 200 tall.
         */
        public Bounds(int height, int width) {
            this.height = height;
            this.width = width;
        }
    }
}
