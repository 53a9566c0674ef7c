/*
 * Prepares push notifications during splash. On Android O and later it first replaces three legacy
 * notification channels with a single channel, then hands any opt-outs from disabled legacy
 * channels to the topic manager in a low-priority background task. It then asks
 * NotificationManager to check Play Services. Every outcome of that check completes the step:
 * success and cancellation also start Firebase token registration, while an exception is reported
 * instead.
 */
package com.amazon.ihm.richard.splash;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.amazon.ihm.fence.ImmutableNotificationTopicStatus;
import com.amazon.ihm.fence.NotificationTopicStatus;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.notification.NotificationManager;
import com.amazon.ihm.richard.notification.NotificationTopicManager;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GCM Initialization Strategy: Check for the supported version of Play Services
 * and prompt the user to update them if needed. If they cancel, initialization
 * still completes.
 */
public class NotificationInitializer implements Initializer {
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationInitializer.class);

    /**
     * Context for the system notification service, channel name strings, the Play Services check
     * and error reports.
     */
    private final Activity activity;
    private final NotificationManager notificationManager;
    private final NotificationTopicManager notificationTopicManager;
    private final TaskScheduler taskScheduler;

    public NotificationInitializer(final SplashActivity activity) {
        this.activity = activity;
        // The notification manager, the topic manager and the scheduler are all taken from the
        // same application object.
        this.notificationManager = RichardApplication.fromContext(activity).getNotificationManager();
        this.notificationTopicManager = RichardApplication.fromContext(activity).getNotificationTopicManager();
        taskScheduler = RichardApplication.fromContext(activity).getTaskScheduler();
    }

    @Override
    public void initialize(final InitializerCallback initializerCallback) {
        // Channels are set up synchronously before the Play Services check starts.
        configureNotificationChannels();
        notificationManager.checkPlayServices(activity, new CancellableCallback<Void>() {
            @Override
            public void onSuccess(final Void value) {
                LOGGER.debug("Customer has an up-to-date version of Google Play Services.");
                notificationManager.registerFirebaseTokenInBackground();
                initializerCallback.onComplete();
            }

            @Override
            public void onCancel() {
                LOGGER.info("Customer opted against updating Google Play Services.");
                notificationManager.registerFirebaseTokenInBackground();
                // Declining the update still registers the token and completes the step.
                initializerCallback.onComplete();
            }

            @Override
            public void onException(Exception e) {
                LOGGER.warn("Customer does not have Google Play Services installed.");
                // Without Play Services no token registration starts, and the failure is reported
                // under GCM after completion.
                initializerCallback.onComplete();
                new ErrorReporter(activity, e, "GCM").report();
            }
        });
    }

    private void configureNotificationChannels() {
        // Notification channels exist only from API 26 (O); older devices go straight to the Play
        // Services check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final android.app.NotificationManager manager =
                    (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            final List<android.app.NotificationChannel> existingChannels = manager.getNotificationChannels();
            ImmutableList.Builder<NotificationTopicStatus> optOutFromLegacyChannels = ImmutableList.builder();
            for (android.app.NotificationChannel existingChannel : existingChannels) {
                switch (existingChannel.getId()) {
                case "com.amazon.ihm.richard.notification.channel.account":
                    // A legacy account channel the user turned off (IMPORTANCE_NONE) becomes an
                    // opted-out Account topic status. An enabled channel adds nothing.
                    if (existingChannel.getImportance() == android.app.NotificationManager.IMPORTANCE_NONE) {
                        LOGGER.info("Account channel disabled, migrate the opted-out status to backend");
                        optOutFromLegacyChannels.add(ImmutableNotificationTopicStatus.builder().id("Account")
                                .isOptedIn(false).build());
                    }
                    // Deleted whether or not it was disabled, so this migration runs at most once
                    // per channel.
                    manager.deleteNotificationChannel("com.amazon.ihm.richard.notification.channel.account");
                    break;
                case "com.amazon.ihm.richard.notification.channel.general":
                    // The general channel is removed without carrying over any status.
                    manager.deleteNotificationChannel("com.amazon.ihm.richard.notification.channel.general");
                    break;
                case "com.amazon.ihm.richard.notification.channel.receipt":
                    if (existingChannel.getImportance() == android.app.NotificationManager.IMPORTANCE_NONE) {
                        LOGGER.info("Receipt channel disabled, migrate the opted-out status to backend");
                        optOutFromLegacyChannels.add(ImmutableNotificationTopicStatus.builder().id("Receipt")
                                .isOptedIn(false).build());
                    }
                    manager.deleteNotificationChannel("com.amazon.ihm.richard.notification.channel.receipt");
                    break;
                default:
                    // Any other channel, including the notifications channel created below, is
                    // left in place.
                    LOGGER.debug("Unhandled notification channel {}", existingChannel.getId());
                }
            }
            final List<NotificationTopicStatus> optOutFromNotificationTopic = optOutFromLegacyChannels.build();
            // The backend update is scheduled only when at least one legacy channel was disabled.
            if (!optOutFromNotificationTopic.isEmpty()) {
                updateNotificationTopicOptoutStatus(optOutFromNotificationTopic);
            }
            // Created on every run. Creating a channel whose ID already exists keeps the settings
            // the user has chosen.
            final android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel(
                    "com.amazon.ihm.richard.notification.channel.notifications",
                    activity.getString(R.string.notifications_channel_name_notifications),
                    android.app.NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    private void updateNotificationTopicOptoutStatus(final List<NotificationTopicStatus> notificationTopicStatuses) {
        // Runs off the main thread at LOW priority, so initialization does not wait for it.
        this.taskScheduler.schedule(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                // Failures are not reported here; the silent update receives only the opt-out
                // statuses.
                notificationTopicManager.silentUpdateNotificationTopicStatus(notificationTopicStatuses);
                return null;
            }
        }, TaskPriority.LOW);
    }

    @Override
    public boolean isOneTime() {
        // Reports false, so this initializer is not marked one-time.
        return false;
    }
}
