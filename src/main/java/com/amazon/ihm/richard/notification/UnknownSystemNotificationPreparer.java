/*
 * Prepares system notifications whose handler never declines display and which open SplashActivity
 * with a target URI from the payload when tapped. The handler reads the URI once when it is built,
 * and uses a default URI when reading the key throws. Each notification also gets a fresh random
 * tag, so notifications stack under the shared id instead of replacing each other.
 */
package com.amazon.ihm.richard.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.SplashActivity;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnknownSystemNotificationPreparer implements SystemNotificationPreparer {

    static final String KEY_TARGET_URI = "targetUri";

    private static final Logger LOGGER = LoggerFactory.getLogger(UnknownSystemNotificationPreparer.class);

    /**
     * The action is this class's simple name, "UnknownSystemNotificationPreparer", and the factory
     * maps a payload here only when its action equals exactly that string.
     */
    private static final String ACTION = UnknownSystemNotificationPreparer.class.getSimpleName();

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    public MetadataHandler createMetadataHandler(final JSONObject metadata,
                                                 final MetricEvent metricEvent) {
        // The metric event is not passed on, so this handler adds no counters of its own.
        return new UnknownNotificationMetadataHandler(metadata);
    }

    @Override
    public int getId() {
        // Every notification from this preparer shares one id. Only the random tag keeps them apart.
        return NotificationIds.UNKNOWN_NOTIFICATIONS;
    }

    @Override
    public String getMetricSourceName() {
        return "UnknownPushEvent";
    }

    private static final class UnknownNotificationMetadataHandler implements SystemNotificationPreparer.MetadataHandler {

        private Uri notificationTargetUri;

        private UnknownNotificationMetadataHandler(final JSONObject metadata) {
            try {
                // getString throws JSONException when the key is absent, which sends control to
                // the default URI below.
                final String targetUri = metadata.getString(KEY_TARGET_URI);
                // Uri.parse does not validate its input, so a malformed string still produces a
                // Uri here.
                this.notificationTargetUri = Uri.parse(targetUri);
                LOGGER.debug("Parsed the target from notification: {}", targetUri);
            } catch (final JSONException e) {
                this.notificationTargetUri = Uri.parse("richard://key");
                LOGGER.debug("No target present in payload. Defaulting to key.");
            }
        }

        @Override
        public Intent createIntent(final Context context) {
            // A new Intent is built on each call, and each one carries the URI parsed in the
            // constructor as its data.
            final Intent intent = new Intent(context, SplashActivity.class);
            intent.setData(notificationTargetUri);
            intent.addCategory("com.amazon.ihm.richard.NOTIFICATIONS");
            return intent;
        }

        @Override
        public String getNotificationTag() {
            //  This is needed to prevent the notification from overriding one another.
            return UUID.randomUUID().toString();
        }

        @Override
        public void onNotificationPublished() {
            // no side effect
        }

        @Override
        public boolean shouldDisplayNotification() {
            // Returning true leaves the decision to the dispatcher's foreground and
            // system-settings checks.
            return true;
        }
    }

}
