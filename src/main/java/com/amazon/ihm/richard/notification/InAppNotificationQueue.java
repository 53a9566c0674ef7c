/*
 * Shows in-app notifications one at a time as snackbars on the visible activity, and holds the
 * rest in a deque until one can be shown. Event-bus callbacks drive it: a resume pops the head and
 * shows it, a pause dismisses the current snackbar, and backgrounding or sign-out drops the
 * pending items. enqueue shows a notification at once when nothing is visible; otherwise it
 * appends it and cuts the current snackbar short once that snackbar has been up 2750 ms. Each
 * snackbar's dismiss callback then shows the next item. Notifications that cannot be shown go back
 * to the head of the deque.
 */
package com.amazon.ihm.richard.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.identity.auth.device.AuthPortalUIActivity;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.pin.InsecureActivity;
import com.amazon.ihm.richard.util.VisibleActivityListener;

import java.util.Deque;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue of in app notifications to be shown.
 */
public class InAppNotificationQueue {

    private static final Logger LOGGER = LoggerFactory.getLogger(InAppNotificationQueue.class);

    /**
     * Pending notifications, with the head shown next; items that could not be shown return to the
     * head, so they keep their turn ahead of later arrivals.
     */
    private final Deque<InAppNotification> queue;
    private final Context applicationContext;
    private final MetricsFactory metricsFactory;
    private final VisibleActivityListener visibleActivityListener;
    private final Handler handler;

    /**
     * Snackbar currently on screen, or null; while it is non-null, enqueue queues instead of
     * showing.
     */
    private Snackbar visibleSnackbar;
    /**
     * Elapsed-realtime of the latest show, or -1 before any; enqueue uses it to give the current
     * snackbar at least 2750 ms on screen.
     */
    private long lastShownTimestampMs;

    /**
     * @param context used to get app context and text string
     * @param eventBus for registering notification related events
     */
    public InAppNotificationQueue(final Context context, final EventBus eventBus) {
        StricterMode.expectMainThread();
        this.queue = new LinkedList<InAppNotification>();
        this.lastShownTimestampMs = -1;

        this.applicationContext = context.getApplicationContext();
        this.metricsFactory = RichardApplication.fromContext(applicationContext).getMetricsFactory();
        this.visibleActivityListener = RichardApplication.fromContext(applicationContext).getVisibleActivityListener();
        eventBus.register(this);
        // Built on the main thread, which the constructor checks, so posted and delayed work runs
        // on the main looper.
        handler = new Handler();
    }


    /**
     * Clear the in app notification queue when app goes to the background.
     */
    @Subscribe
    public void onBackgroundEvent(final Events.BackgroundEvent event) {
        // Each pending notification is recorded as abandoned, but a snackbar already showing is
        // left on screen.
        clearInAppNotificationQueue();
    }

    /**
     * Clear the in app notification queue and dismiss any showing notification if sign out.
     */
    @Subscribe
    public void onSignOutEvent(final Events.SignOutEvent event) {
        // Posting runs the clear and the dismiss on the main looper after this event dispatch
        // returns, even when the event arrives on another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LOGGER.debug("Clearing notification queue due to SignOutEvent");
                clearInAppNotificationQueue();
                dismissNotificationIfDisplayed();
            }
        });
    }

    /**
     * Try to show next notification.
     */
    @Subscribe
    public void onActivityResumedEvent(final Events.ActivityResumedEvent event) {
        LOGGER.debug("onActivityResumedEvent received");
        final Activity activity = event.activity;
        // Notifications never show over an insecure screen, so the queue is kept for a later
        // resume.
        if (isInsecure(activity)) {
            return;
        }
        if (!queue.isEmpty()) {
            LOGGER.debug("Showing notification due to {} resume", activity.getClass());
            // pop takes the head; if showNotification still cannot show it, enqueueDelayed puts it
            // back at the head.
            final InAppNotification notification = queue.pop();
            showNotification(notification);
        }
    }

    /**
     * Clean up showing notification if activity is paused and notification showing.
     */
    @Subscribe
    public void onActivityPausedEvent(final Events.ActivityPausedEvent event) {
        LOGGER.debug("onActivityPausedEvent received");
        dismissNotificationIfDisplayed();
    }

    /**
     * Enqueue a new in app notification and show it if no notification being shown.
     *
     * @param notification notification to show
     */
    public void enqueue(final InAppNotification notification) {
        StricterMode.expectMainThread();
        // queue if a notification is already being displayed or the current activity is insecure/null
        final Activity activity = visibleActivityListener.getVisibleActivity();
        if (visibleSnackbar == null && activity != null && !isInsecure(activity)) {
            showNotification(notification);
        } else {
            String note = getNotificationText(notification);
            LOGGER.debug("Enqueuing {}", note);
            queue.add(notification);
            // Example: shown at 10,000 ms and now at 11,000 ms gives 12,750 - 11,000 = 1,750 ms
            // left; at 14,000 ms the difference is negative and max clamps it to 0.
            long now = SystemClock.elapsedRealtime();
            long scheduledDismiss = lastShownTimestampMs + 2750L;
            long dismissInMs = Math.max(0, scheduledDismiss - now);
            Snackbar snackbar = visibleSnackbar;
            if (snackbar != null) {
                // When the current snackbar is dismissed, its onDismissed callback polls the queue
                // and shows this item or an earlier one.
                scheduleDismiss(snackbar, dismissInMs);
            }
        }
    }

    /**
     * Show an in app notification.
     */
    private void showNotification(final InAppNotification notification) {
        final Activity activity = visibleActivityListener.getVisibleActivity();
        // One metric event per attempt, recorded in the finally block whether the notification is
        // shown or sent back; NotificationDelayed ends as 0 or 1.
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "InAppNotification");
        metricEvent.addCounter("NotificationDelayed", 0);

        final String note = getNotificationText(notification);

        try {
            // The guards run in order and the first one that fails is logged; each sends the
            // notification back to the queue head and returns.
            if (activity == null || activity.isFinishing()) {
                LOGGER.debug("Not showing notification since activity is finishing. Message = {}", note);
                enqueueDelayed(metricEvent, notification);
                return;
            } else if (isInsecure(activity)) {
                LOGGER.debug("Not showing notification since activity is insecure: {}. Message = {}",
                        activity.getClass().getSimpleName(), note);
                enqueueDelayed(metricEvent, notification);
                return;
            } else if (activity.findViewById(R.id.coordinator_layout) == null) {
                LOGGER.debug("Not showing notification since activity does not have a coordinator layout: {}. Message = {}",
                        activity.getClass().getSimpleName(), note);
                enqueueDelayed(metricEvent, notification);
                return;
            } else if (!(activity instanceof RichardActivity)) {
                LOGGER.debug("Not showing notification since activity is not RichardActivity: {}. Message = {}",
                        activity.getClass().getSimpleName(), note);
                enqueueDelayed(metricEvent, notification);
                return;
            }
        } finally {
            metricsFactory.record(metricEvent);
        }

        // Past the guards, the activity is non-null, not finishing, secure, a RichardActivity, and
        // has a coordinator_layout view.
        final Snackbar snackbar = notification.toSnackbar(activity);
        final String accessibilityTextSuffix = applicationContext.getString(R.string.accessibility_in_app_notification_closed);
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(final Snackbar dismissedSnackbar, int event) {
                super.onDismissed(dismissedSnackbar, event);
                dismissedSnackbar.setCallback(null);
                LOGGER.debug("{} dismissed due to {}", dismissedSnackbar.toString(), event);
                // Only the snackbar still tracked as visible is announced and clears the field, so
                // an older one dismissed late leaves a newer one in place.
                if (dismissedSnackbar == visibleSnackbar) {
                    if (!TextUtils.isEmpty(note)) {
                        // announce that in app notification is closed for accessibility enabled devices
                        View view = dismissedSnackbar.getView();
                        // The announcement is the notification text, a space, then the
                        // closed-notification string.
                        view.announceForAccessibility(String.format("%s %s", note, accessibilityTextSuffix));
                    }
                    visibleSnackbar = null;
                }
                // With no visible activity, or with a newer snackbar showing, the queue stays as it
                // is, and the next resume or dismiss shows the head.
                if (visibleSnackbar != null || visibleActivityListener.getVisibleActivity() == null) {
                    return;
                }
                // poll returns null on an empty queue, which ends the chain of shows.
                InAppNotification nextNote = queue.poll();
                if (nextNote != null) {
                    showNotification(nextNote);
                }
            }
        });
        LOGGER.debug("Showing {}", snackbar.toString());
        visibleSnackbar = snackbar;
        // This timestamp is what enqueue measures the 2750 ms minimum against.
        lastShownTimestampMs = SystemClock.elapsedRealtime();
        snackbar.show();
        recordInAppNotificationMetrics(notification.getMetrics(), "Success");
        // When more items wait, this snackbar is cut off after 2750 ms so the queue keeps moving;
        // when it is alone, no early dismiss is scheduled.
        if (!queue.isEmpty()) {
            scheduleDismiss(snackbar, 2750L);
        }
    }

    private void enqueueDelayed(MetricEvent metricEvent, InAppNotification notification) {
        metricEvent.addCounter("NotificationDelayed", 1);
        // addFirst rather than add keeps the notification ahead of anything queued after it.
        this.queue.addFirst(notification);
    }

    private boolean isInsecure(Activity activity) {
        // Notifications wait while either activity type is visible.
        return activity instanceof InsecureActivity || activity instanceof AuthPortalUIActivity;
    }

    private void scheduleDismiss(final Snackbar snackbar, long dismissInMs) {
        LOGGER.debug("Dismissing {} in {}ms", snackbar, dismissInMs);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check skips a snackbar already dismissed before the delay ends, for example
                // by a pause or an earlier scheduled dismiss.
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        }, dismissInMs);
    }

    /**
     * Dismiss a showing notification.
     */
    public void dismissNotificationIfDisplayed() {
        if (visibleSnackbar != null) {
            visibleSnackbar.dismiss();
            // Clearing the field right away lets enqueue show a new notification directly instead
            // of queuing it.
            visibleSnackbar = null;
        }
    }

    private void clearInAppNotificationQueue() {
        for (InAppNotification inAppNotification : queue) {
            recordInAppNotificationMetrics(inAppNotification.getMetrics(), "Abandoned");
        }
        // Emptying happens after every pending item has been counted as abandoned.
        queue.clear();
    }

    /**
     * Record metrics event if it is not null.
     */
    private void recordInAppNotificationMetrics(final MetricEvent metricEvent, final String metricName) {
        // A notification without a metric event is skipped rather than recorded.
        if (metricEvent != null) {
            metricEvent.addCounter(metricName, 1);
            metricsFactory.record(metricEvent);
        }
    }

    private String getNotificationText(InAppNotification notification) {
        String text = notification.getText();
        // Only a null text falls back to the string resource; an empty string is returned as is.
        if (text == null) {
            text = applicationContext.getString(notification.getTextResource());
        }
        return text;
    }
}
