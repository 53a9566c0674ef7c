package com.amazon.ihm.richard.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.shoppingsession.ShoppingTrip;

/**
 * Notification utility functions.
 */
public final class NotificationUtils {
    /**
     * Every notification from createSystemNotification goes to this channel id. On Android 8.0 and
     * later, a notification posted to a channel that has not been created is not shown.
     */
    public static final String DEFAULT_CHANNEL = "com.amazon.ihm.richard.notification.channel.notifications";

    /**
     * Build the notification tag for a shopping trip.
     * @param shoppingTrip Instance of the {@code ShoppingTrip}.
     * @return The notification tag for a trip.
     */
    public static String buildNotificationTag(final ShoppingTrip shoppingTrip) {
        // The tag is "<storeId>_<sessionId>": store "S1" with session "42" gives "S1_42".
        // Notifying again with the same tag and id replaces the earlier notification for that
        // trip.
        return String.format("%s_%s", shoppingTrip.getStoreId(), shoppingTrip.getSessionId());
    }

    /**
     * Creates a system notification with an {@link android.support.v4.app.NotificationCompat.BigTextStyle}.
     *
     * @param context Instance of a {@code Context} where the notification will be built
     * @param message Message that should be contained inside the notification
     * @param contentIntent Intent that will be fired when a user clicks on it to interact with it
     * @return {@code Notification} instance to be used
     */
    public static Notification createSystemNotification(final Context context,
                                                        final String message,
                                                        final PendingIntent contentIntent) {

        // The message is used both as the collapsed text and as the expanded BigTextStyle body.
        return NotificationUtils.createNotificationCompatBuilder(context, DEFAULT_CHANNEL)
                .setContentIntent(contentIntent)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVibrate(new long[]{0, 500})
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
    }

    /**
     * Creates and configures a {@code NotificationCompat} builder instance with the settings common to
     * notifications such as the ones from {@link #createSystemNotification(Context, String, PendingIntent)}.
     *
     * @param context Instance of the {@code application context} to configure the notification
     * @param channel Channel where the notification should go
     * @return Instance of a configured {@code NotificationCompat} builder
     */
    public static NotificationCompat.Builder createNotificationCompatBuilder(final Context context, final String channel) {
        // setAutoCancel(true) dismisses the notification when the user taps it.
        return new NotificationCompat.Builder(context, channel)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
    }

    /**
     * Thrown when the platform notification settings cannot be queried.
     */
    public static class CouldNotCheckPlatformSettingsException extends Exception {
        public CouldNotCheckPlatformSettingsException() {
            super("Cannot check platform notification settings on API " + Build.VERSION.SDK_INT, null);
        }

        public CouldNotCheckPlatformSettingsException(final Throwable cause) {
            super("Could not check platform settings", cause);
        }
    }

    private NotificationUtils() {
        //no instances of this class
    }
}
