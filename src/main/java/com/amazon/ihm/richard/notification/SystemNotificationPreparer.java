package com.amazon.ihm.richard.notification;

import android.content.Context;
import android.content.Intent;

import com.amazon.client.metrics.MetricEvent;

import org.json.JSONObject;

/**
 * Preparer for system notifications when an SQS push event is consumed.
 */
public interface SystemNotificationPreparer {
    /**
     * Metadata handler implementations handle notification callbacks based on the notification metadata
     */
    interface MetadataHandler {
        /**
         * Creates an {@link android.content.Intent} that will be used by the requested {@code SystemNotificationPreparer}
         * to proceed with the notification content and flow.
         *
         * @param context Instance of a {@link android.content.Context} to be used by the {@code MetadataHandler}
         *                to generate the intent.
         * @return the {@link android.content.Intent} to be used by the notification action or NULL
         * if no {@code Intent} should be returned.
         */
        Intent createIntent(final Context context);

        /**
         * Creates a Notification tag that is attached to a Notification.
         *
         * @return the notification tag to be attached to the created Notification or NULL if no tag should be attached.
         */
        String getNotificationTag();

        /**
         * Allows the {@code MetadataHandler} to generate any side effects or callbacks based on the notification
         * after the notification has been published to the notification system.
         */
        void onNotificationPublished();

        /**
         * Allows the {@code MetadataHandler} to specify if the system notification should be published.
         */
        boolean shouldDisplayNotification();
    }

    /**
     * Returns the {@code SystemNotificationPreparer} action. It will be used to map the notification action received in the payload.
     *
     * @return {@link String} with the associated action.
     */
    String getAction();

    /**
     * Creates a {@link MetadataHandler}.
     *
     * @param metadata      {@link JSONObject} received through the SQS message
     * @param metricEvent   {@link MetricEvent} instance to be used by the {@code MetadataHandler}
     * @return a {@link MetadataHandler} instance to be used by the {@code SystemNotificationPreparer}
     */
    MetadataHandler createMetadataHandler(final JSONObject metadata, final MetricEvent metricEvent);

    /**
     * Returns the {@code SystemNotificationPreparer} id. It will be used to associate a notification to a preparer.
     *
     * @return {@code int} with the associated id.
     */
    int getId();

    /**
     * Returns the metric source name, used when creating Metric Events to be consistent.
     *
     * @return {@link String} with the associated metric source name to be used by the MetricFactory
     */
    String getMetricSourceName();
}
