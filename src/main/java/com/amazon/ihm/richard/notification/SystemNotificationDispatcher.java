/*
 * Turns push events posted on the EventBus into Android system notifications. Registering with the
 * bus in the constructor means onPushEvent runs for each PushEvent. That method picks a preparer
 * by the event's action and reads the "title" and "data" fields from the message. It then asks the
 * preparer's metadata handler whether to show the notification and what to open, and publishes
 * through NotificationManager. One metric event, named after the preparer's metric source, gathers
 * counters along the way and is recorded once per event, whether the payload is bad, the
 * notification is suppressed or it is shown.
 */
package com.amazon.ihm.richard.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.VisibleActivityListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatcher for system notifications when an SQS push event is consumed.
 */
public class SystemNotificationDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemNotificationDispatcher.class);

    private final SystemNotificationPreparerFactory systemNotificationPreparerFactory;

    private final VisibleActivityListener visibleActivityListener;

    private final MetricsFactory metricsFactory;

    private final Context context;


    public SystemNotificationDispatcher(final Context context,
                                        final SystemNotificationPreparerFactory systemNotificationPreparerFactory,
                                        final EventBus eventBus,
                                        final VisibleActivityListener visibleActivityListener,
                                        final MetricsFactory metricsFactory) {
        this.context = context;
        this.systemNotificationPreparerFactory = systemNotificationPreparerFactory;
        this.visibleActivityListener = visibleActivityListener;
        this.metricsFactory = metricsFactory;
        // The bus can deliver events as soon as construction ends; nothing in this class
        // unregisters, so the bus keeps its reference to this instance.
        eventBus.register(this);
    }

    @Subscribe
    public void onPushEvent(final Events.PushEvent pushEvent) {
        // An action with no registered preparer falls back to the factory's default preparer.
        final SystemNotificationPreparer systemNotificationPreparer = systemNotificationPreparerFactory.get(pushEvent.action);
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", systemNotificationPreparer.getMetricSourceName());
        final JSONObject metadata;
        final String text;
        try {
            // Both fields are required. A missing or wrongly typed "data" or "title" throws
            // JSONException, and the event is dropped with a payload error recorded.
            metadata = pushEvent.message.getJSONObject("data");
            text = pushEvent.message.getString("title");
        } catch (JSONException e) {
            LOGGER.error("Missing required information from payload: " + pushEvent.message, e);
            metricEvent.addCounter("Error", 1);
            metricEvent.addCounter(NotificationMetricsConstants.NOTIFICATION_PAYLOAD_ERROR, 1);
            MetricsHelper.annotate(metricEvent, e);
            metricsFactory.record(metricEvent);
            return;
        }
        // The finally block records the metric even if the handler, intent creation or notify
        // throws, so the counters added up to that point are kept.
        try {
            // The handler is created before the display check so that its constructor can add
            // payload counters to this same event.
            final SystemNotificationPreparer.MetadataHandler metadataHandler = systemNotificationPreparer.createMetadataHandler(metadata, metricEvent);
            if (shouldDisplayNotification(metadataHandler, metricEvent)) {
                int notificationId = systemNotificationPreparer.getId();
                String notificationTag = metadataHandler.getNotificationTag();
                displayNotification(metadataHandler.createIntent(context), text, notificationId, notificationTag, metricEvent);
                metadataHandler.onNotificationPublished();
            } else {
                // A count of 0 means every event that gets past the payload check carries the
                // displayed counter.
                metricEvent.addCounter(NotificationMetricsConstants.SYSTEM_NOTIFICATION_DISPLAYED, 0);
            }
        } finally {
            metricsFactory.record(metricEvent);
        }
    }

    private boolean shouldDisplayNotification(final SystemNotificationPreparer.MetadataHandler metadataHandler,
                                              final MetricEvent metricEvent) {
        // Any visible activity counts as the app being in the foreground. The notification is then
        // suppressed without asking the handler.
        final boolean appInForeground = visibleActivityListener.getVisibleActivity() != null;
        if (appInForeground) {
            LOGGER.debug("Squashing system notification since app is in the foreground and " +
                    "subscribed to the SQS queue for this session");
            metricEvent.addCounter(NotificationMetricsConstants.SYSTEM_NOTIFICATION_SUPPRESSED, 1);
            return false;
        } else {
            metricEvent.addCounter(NotificationMetricsConstants.SYSTEM_NOTIFICATION_SUPPRESSED, 0);
        }

        final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // This check short-circuits: when the user has turned off notifications for the app, the
        // handler's own check is skipped.
        return notificationManagerCompat.areNotificationsEnabled() &&
                metadataHandler.shouldDisplayNotification();
    }

    private void displayNotification(final Intent intent,
                                     final String text,
                                     final int notificationId,
                                     final String notificationTag,
                                     final MetricEvent metricEvent) {
        final Context context = this.context;
        AndroidUtils.markIntentForNewTask(intent);

        // FLAG_CANCEL_CURRENT replaces any previously created pending intent for this notification,
        // so the intent returned from the preparer is used with its current extras.
        final int requestCode = notificationTag != null ? notificationTag.hashCode() : notificationId;
        // The request code is the tag's hash when there is a tag and the preparer id otherwise, so
        // each tag gets its own PendingIntent slot; for example, a notification with no tag and id
        // 5 uses request code 5. FLAG_ONE_SHOT lets the intent be sent only once.
        final PendingIntent contentPendingIntent = PendingIntent.getActivity(context,
                requestCode,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        final Notification notification = NotificationUtils.createSystemNotification(context, text, contentPendingIntent);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling notify with the same tag and id replaces the notification already shown. When
        // the tag is null, only the id tells notifications apart, so one preparer's untagged
        // notifications replace each other.
        notificationManager.notify(notificationTag, notificationId, notification);
        LOGGER.debug("Published system notification with ID {}, tag {}", notificationId, notificationTag);
        metricEvent.addCounter(NotificationMetricsConstants.SYSTEM_NOTIFICATION_DISPLAYED, 1);
        // The tag is stored as given, including null when the handler supplied no tag.
        metricEvent.addString(NotificationMetricsConstants.DISPLAYED_NOTIFICATION_TAG, notificationTag);
    }
}
