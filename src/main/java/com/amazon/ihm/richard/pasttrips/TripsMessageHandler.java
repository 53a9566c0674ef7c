/*
 * Prepares system notifications for push messages whose action is "trips", supplying the
 * notification id, the metric source name and one metadata handler per message. The handler builds
 * an intent that opens the splash activity with the trips URI and the notification category. A
 * notification is shown only when the inherited shoppingTrip field is set, and the notification
 * tag is recorded on the metric event once the notification is published.
 */
package com.amazon.ihm.richard.pasttrips;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.notification.NotificationIds;
import com.amazon.ihm.richard.notification.ShoppingTripSystemNotificationPreparerMetadataHandler;
import com.amazon.ihm.richard.notification.SystemNotificationPreparer;

import org.json.JSONObject;

/**
 * Handler for 'trips' messages.
 */
public class TripsMessageHandler implements SystemNotificationPreparer {
    /**
     * The action string that routes a message to this preparer; getAction returns it.
     */
    static final String TRIPS_ACTION = "trips";

    @Override
    public String getAction() {
        return TRIPS_ACTION;
    }

    @Override
    public int getId() {
        return NotificationIds.TRIPS;
    }

    @Override
    public String getMetricSourceName() {
        return "TripsPushEvent";
    }

    @Override
    public MetadataHandler createMetadataHandler(final JSONObject metadata, final MetricEvent event) {
        return new TripsMessageMetadataHandler(metadata, event);
    }

    private static final class TripsMessageMetadataHandler extends ShoppingTripSystemNotificationPreparerMetadataHandler {
        private TripsMessageMetadataHandler(final JSONObject metadata, final MetricEvent event) {
            super(metadata, event);
        }

        @Override
        public Intent createIntent(Context context) {
            final Intent splashScreenIntent = new Intent(context, SplashActivity.class);
            // The splash activity is opened with the trips URI as data and the notification
            // category, rather than the trips screen being started directly.
            splashScreenIntent.setData(Uri.parse("richard://trips"));
            splashScreenIntent.addCategory("com.amazon.ihm.richard.NOTIFICATIONS");

            return splashScreenIntent;
        }

        @Override
        public boolean shouldDisplayNotification() {
            // shoppingTrip is inherited; when it is null, no notification is shown.
            return shoppingTrip != null;
        }

        @Override
        public void onNotificationPublished() {
            metricEvent.addString("NotificationTag", getNotificationTag());
        }
    }
}
