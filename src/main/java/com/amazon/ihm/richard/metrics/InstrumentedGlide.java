/*
 * Builds a Glide request for an image URL and ties one metric event to it, so that each load
 * outcome is timed and recorded. Timers start when load is called; the listener then stops "Time"
 * and the one timer matching the outcome and removes the other two. Both outcomes post the shared
 * image-ready event on the application's event bus, set the "Error" counter and record the event,
 * then hand the result to the caller's listener if one was given. Failures are also logged and
 * reported through ErrorReporter.
 */
package com.amazon.ihm.richard.metrics;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.glide.GlideApp;
import com.amazon.ihm.richard.glide.GlideRequest;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InstrumentedGlide {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstrumentedGlide.class);
    /**
     * All three are started for every load; completeTimers keeps exactly one of them and removes
     * the rest.
     */
    private static final List<String> TIMERS = ImmutableList.of("TimeCache", "TimeDownload", "TimeError");
    /**
     * A single shared event object is posted for every load, success or failure.
     */
    private static final Events.ImageResourceReadyEvent IMAGE_RESOURCE_READY_EVENT = new Events.ImageResourceReadyEvent();

    private InstrumentedGlide() { }

    public static GlideRequest<Drawable> load(Context context, String url, String metricsOperation, String metricFeature) {
        // Same as the full overload but with no caller listener, so the listener below returns
        // false.
        return load(context, url, metricsOperation, metricFeature, null);
    }

    /**
     * Static helper method to load an image into an ImageView.
     * <p>
     * Remember to call this method on the main thread because StricterMode is used to check.
     *
     * @param context          Pass in the activity/fragment/application context
     * @param url              URL of the image to load
     * @param metricsOperation Name of the metric operation used for reporting metrics
     * @return an {@link GlideRequest} that can be modified to load an image into an ImageView
     */
    public static GlideRequest<Drawable> load(Context context,
                                      String url,
                                      String metricsOperation,
                                      String metricFeature,
                                      final RequestListener<Drawable> requestListener) {
        StricterMode.expectMainThread();
        // The metrics factory and event bus come from the application object reached through the
        // given context.
        MetricsFactory factory = RichardApplication.fromContext(context).getMetricsFactory();
        EventBus bus = RichardApplication.fromContext(context).getEventBus();
        // The event and its timers are created here, so all times run from this call, including
        // any delay before the caller starts the returned request.
        MetricEvent event = factory.createMetricEvent("IhmRichard-prod", metricsOperation);
        event.addString("Url", url);
        startTimers(event);

        return GlideApp.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the bus is posted before the event is recorded, while the
                        // success path records first and posts after.
                        LOGGER.error("Failed to load image: {}", model, e);
                        bus.post(IMAGE_RESOURCE_READY_EVENT);

                        new ErrorReporter(context, e, metricFeature).report();

                        // Here "Time" and "TimeError" are stopped and "TimeCache" and
                        // "TimeDownload" are removed.
                        completeTimers(event, "TimeError");
                        event.addCounter("Error", 1.);
                        MetricsHelper.annotate(event, e);
                        factory.record(event);

                        if (requestListener != null) {
                            // Returns the caller's answer; returning false lets Glide go on to
                            // notify the target as usual.
                            return requestListener.onLoadFailed(e, model, target, isFirstResource);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Only DataSource.REMOTE is timed as TimeDownload; every other source is timed
                        // as TimeCache.
                        completeTimers(event, DataSource.REMOTE != dataSource ? "TimeCache" : "TimeDownload");
                        // The counter is set to 0 on success so that success and failure events
                        // carry the same "Error" key.
                        event.addCounter("Error", 0.);
                        factory.record(event);
                        bus.post(IMAGE_RESOURCE_READY_EVENT);

                        if (requestListener != null) {
                            return requestListener.onResourceReady(resource, model, target, dataSource, isFirstResource);
                        }
                        return false;
                    }
                });

    }

    /**
     * Starts the overall "Time" timer and every timer in the list, so the final result does not
     * need to be known yet.
     */
    private static void startTimers(MetricEvent event) {
        event.startTimer("Time");

        for (String timer : TIMERS) {
            event.startTimer(timer);
        }
    }

    /**
     * For example, with "TimeCache" this stops "Time" and "TimeCache" and removes "TimeDownload"
     * and "TimeError"; a name not in the list stops only "Time" and removes all three.
     */
    private static void completeTimers(MetricEvent event, String completedTimer) {
        event.stopTimer("Time");

        for (String timer : TIMERS) {
            if (timer.equals(completedTimer)) {
                event.stopTimer(timer);
            } else {
                event.removeTimer(timer);
            }
        }
    }
}
