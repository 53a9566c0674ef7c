/*
 * Reads and writes the user's opt-in flags for notification topics through the fence client, and
 * copies each flag the service returns into SharedPreferences under a per-topic key.
 * getNotificationTopics caches the flag of every topic it receives. updateNotificationTopicStatus
 * sends one topic's new flag, caches the value the service reports back and records a
 * NotificationOptOut metric. It throws RetryableException when the reply disagrees with the
 * request or leaves the topic out. silentUpdateNotificationTopicStatus sends a batch and only logs
 * and reports failures. The three public methods are synchronized on the instance, so calls on one
 * manager run one at a time.
 */
package com.amazon.ihm.richard.notification;

import android.content.SharedPreferences;
import android.os.StrictMode;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetNotificationTopicsOutput;
import com.amazon.ihm.fence.ImmutableGetNotificationTopicsInput;
import com.amazon.ihm.fence.ImmutableNotificationTopicStatus;
import com.amazon.ihm.fence.ImmutableUpdateNotificationTopicStatusInput;
import com.amazon.ihm.fence.NonRetryableException;
import com.amazon.ihm.fence.NotificationTopic;
import com.amazon.ihm.fence.NotificationTopicStatus;
import com.amazon.ihm.fence.RetryableException;
import com.amazon.ihm.fence.UpdateNotificationTopicStatusOutput;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationTopicManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationTopicManager.class);

    private final FenceClient fenceClient;

    private final MetricsFactory metricsFactory;

    private final SharedPreferences sharedPreferences;

    public NotificationTopicManager(final FenceClient fenceClient,
                                    final MetricsFactory metricsFactory,
                                    final SharedPreferences sharedPreferences) {
        // Each dependency is checked here, so a null fails when the manager is built rather than
        // at the first network call.
        this.fenceClient = Preconditions.checkNotNull(fenceClient);
        this.metricsFactory = Preconditions.checkNotNull(metricsFactory);
        this.sharedPreferences = Preconditions.checkNotNull(sharedPreferences);
    }

    public synchronized List<NotificationTopic> getNotificationTopics() {
        // This only flags the call for StrictMode's custom slow-call detection and does not move
        // work off the calling thread, so the blocking service call below runs on whichever thread
        // invoked this method.
        StrictMode.noteSlowCall("getNotificationTopics must be called from a worker thread!");
        final ImmutableGetNotificationTopicsInput input = ImmutableGetNotificationTopicsInput.builder().build();
        final GetNotificationTopicsOutput output = fenceClient
                .newGetNotificationTopicsCall()
                .call(input);
        final List<NotificationTopic> notificationTopics = output.getNotificationTopics();
        // Each topic's flag is written with its own apply(). An empty list writes nothing, and
        // keys for topics missing from the reply keep their old values.
        for (final NotificationTopic notificationTopic : notificationTopics) {
            sharedPreferences.edit()
                    .putBoolean(getSharedPreferenceKey(notificationTopic.getId()), notificationTopic.isOptedIn())
                    .apply();
        }
        return notificationTopics;
    }

    public synchronized void updateNotificationTopicStatus(final String id,
                                                           final boolean optedIn) {
        StrictMode.noteSlowCall("updateNotificationTopicStatus must be called from a worker thread!");
        Preconditions.checkNotNull(id);

        final MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod", "NotificationOptOut");
        // Both error counters start at 0, so every recorded event carries them; handleError later
        // adds a count of 1 under one of them.
        event.addCounter("UpdateResultMismatch", 0);
        event.addCounter("UpdateResultNotFound", 0);

        final NotificationTopicStatus existingTopic = ImmutableNotificationTopicStatus.builder()
                .id(id)
                .isOptedIn(optedIn)
                .build();
        final ImmutableUpdateNotificationTopicStatusInput input = ImmutableUpdateNotificationTopicStatusInput.builder()
                .notificationTopicStatuses(ImmutableList.of(existingTopic))
                .build();
        // Exceptions from the call are not caught here, so they reach the caller and no metric
        // event is recorded for that attempt.
        final UpdateNotificationTopicStatusOutput output = fenceClient
                .newUpdateNotificationTopicStatusCall()
                .call(input);

        final List<NotificationTopicStatus> notificationTopicStatuses = output.getNotificationTopicStatuses();
        for (final NotificationTopicStatus notificationTopicStatus : notificationTopicStatuses) {
            // Only the first entry whose id matches is used. The cached flag takes the service's
            // value even when it differs from the requested one.
            if (id.equals(notificationTopicStatus.getId())) {
                sharedPreferences.edit()
                        .putBoolean(getSharedPreferenceKey(id), notificationTopicStatus.isOptedIn())
                        .apply();

                // A matching flag records the event with both error counters at 0. A mismatch, for
                // example asking for false and getting true back, goes to handleError, which
                // records the event and throws.
                if (notificationTopicStatus.isOptedIn() == optedIn) {
                    metricsFactory.record(event);
                } else {
                    handleError(id, event, "UpdateResultMismatch");
                }
                return;
            }
        }
        // Reached when the reply is empty or has no entry for this id, and the preference is not
        // written in that case.
        handleError(id, event, "UpdateResultNotFound");
    }

    public synchronized void silentUpdateNotificationTopicStatus(final List<NotificationTopicStatus> notificationTopicStatuses) {
        StrictMode.noteSlowCall("updateNotificationTopicStatus must be called from a worker thread!");

        final ImmutableUpdateNotificationTopicStatusInput input = ImmutableUpdateNotificationTopicStatusInput.builder()
                .notificationTopicStatuses(notificationTopicStatuses)
                .build();

        // Failures here are logged and reported but not rethrown, so the caller cannot tell
        // whether the update took effect, and no preference is written in either case.
        try {
            fenceClient
                    .newUpdateNotificationTopicStatusCall()
                    .call(input);
        } catch (final RetryableException | NonRetryableException exception) {
            LOGGER.error("Failed to updateNotificationTopicStatus ", exception);
            new ErrorReporter(metricsFactory,
                    exception,
                    "NotificationOptOut",
                    false).report();
        }
    }

    private String getSharedPreferenceKey(final String id) {
        // Every read and write of the cache in this class builds its key here; for example, id
        // "abc" maps to pref_notification_topic_opted_in_abc.
        return "pref_notification_topic_opted_in_" + id;
    }

    private void handleError(final String id,
                             final MetricEvent event,
                             final String errorCounter) {
        final String errorMessage = String.format("Unexpected updateNotificationTopicStatus result for topicId %s, " +
                "error %s", id, errorCounter);
        LOGGER.error(errorMessage);
        event.addCounter(errorCounter, 1);
        metricsFactory.record(event);
        // The event is recorded before this throw, so the metric is kept even though the caller
        // sees the exception.
        throw new RetryableException(errorMessage);
    }
}
