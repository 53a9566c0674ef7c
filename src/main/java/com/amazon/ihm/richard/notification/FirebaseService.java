/*
 * Receives Firebase push messages, records one metric event for each, reports each message as
 * received to the fence backend, and posts its JSON on the app's EventBus. onCreate takes the bus,
 * FenceClient, NotificationManager and MetricsFactory from the application, and the later
 * callbacks use them. onMessageReceived hands the message to handleFirebaseRemoteMessage, which
 * parses the "default" data entry, schedules the status update and then calls
 * processIncomingMessage. A new token starts a background re-registration.
 */
package com.amazon.ihm.richard.notification;


import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.SetNotificationStatusInput;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.google.common.base.Strings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Firebase's service that hands us notifications.
 */
public class FirebaseService extends FirebaseMessagingService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FirebaseService.class);

    /**
     * These four fields are set in onCreate, and the message and token callbacks depend on
     * onCreate having run first.
     */
    private EventBus eventBus;
    private FenceClient fenceClient;
    private NotificationManager notificationManager;
    private MetricsFactory metricsFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        this.eventBus = RichardApplication.fromContext(this).getEventBus();
        this.fenceClient = RichardApplication.fromContext(this).getFenceClient();
        this.notificationManager = RichardApplication.fromContext(this).getNotificationManager();
        this.metricsFactory = RichardApplication.fromContext(this).getMetricsFactory();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            LOGGER.debug("Received null Firebase notification. Ignoring");
            return;
        }

        // The event is recorded only in the finally block below, so the early returns inside
        // handling still get recorded along with their error counters.
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "GCM");
        metricEvent.addCounter("ReceivedNotificationEvent", 1);
        long now = System.currentTimeMillis();
        // Keeping the start instant lets the finally block compute a duration in milliseconds,
        // alongside the metric timer that covers the same span.
        DateTime startTime = new DateTime(now);
        metricEvent.addString("MessageProcessingStartTime", startTime.toString());
        metricEvent.startTimer("MessageProcessingTotalTime");
        try {
            handleFirebaseRemoteMessage(metricEvent, message);
        } finally {
            DateTime endTime = new DateTime(System.currentTimeMillis());
            // For example, a start at 1000 ms and an end at 1250 ms logs 250 ms.
            long durationMs = endTime.getMillis() - startTime.getMillis();
            LOGGER.debug("Firebase notification processing took " + durationMs + " ms");
            metricEvent.addString("MessageProcessingEndTime", endTime.toString());
            metricEvent.stopTimer("MessageProcessingTotalTime");
            metricsFactory.record(metricEvent);
        }
    }

    @Override
    public void onDeletedMessages() {
        // Each deleted-messages callback adds one count under the "GCM" source.
        MetricsHelper.recordCounter(metricsFactory, "GCM", "ReceivedMessagesDeletedEvent", 1);
    }

    @Override
    public void onNewToken(String token) {
        // The token argument is not used here; registration is left to NotificationManager in the
        // background.
        notificationManager.registerFirebaseTokenInBackground();
    }

    private void handleFirebaseRemoteMessage(MetricEvent metricEvent, RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A null map and an empty map both take the else branch and count as a GcmMessageError.
        if (data != null && !data.isEmpty()) {
            String defaultData = data.get("default");
            // Only the "default" entry is read, and a missing or empty one ends handling with an
            // error counter.
            if (Strings.isNullOrEmpty(defaultData)) {
                String error = "Received empty message in Firebase notification.";
                metricEvent.addString("ErrorMessage", error);
                metricEvent.addCounter("GcmMessageError", 1);
                return;
            }

            // Any exception from parsing, status reporting or processing is caught here, including
            // the IllegalArgumentException that processIncomingMessage rethrows. It is counted and
            // its message stored, so nothing propagates to onMessageReceived.
            try {
                JSONObject notification = new JSONObject(defaultData);
                // The status is scheduled before processing, so a message with a bad or missing
                // "action" is still reported as RECEIVED, as long as "id" and "attempt" parse.
                setNotificationStatus(metricEvent, notification);
                processIncomingMessage(metricEvent, notification);
                metricEvent.addCounter("GcmMessageError", 0);
            } catch (Exception e) {
                metricEvent.addCounter("GcmMessageError", 1);
                metricEvent.addString("ErrorMessage", e.getMessage());
            }
        } else {
            String error = "Firebase notification did not include data map.";
            metricEvent.addString("ErrorMessage", error);
            metricEvent.addCounter("GcmMessageError", 1);
        }
    }

    private void setNotificationStatus(final MetricEvent metricEvent, final JSONObject notification)
            throws JSONException {
        // getString and getInt throw JSONException when "id" or "attempt" is missing or
        // unconvertible, and then nothing is scheduled.
        final String notificationId = notification.getString("id");
        final int deliveryAttempt = notification.getInt("attempt");
        metricEvent.addString("ReceivedNotificationId", notificationId);
        metricEvent.addCounter("ReceivedNotificationAtAttempt", deliveryAttempt);
        final SetNotificationStatusInput notificationStatus =
                new SetNotificationStatusInput(notificationId, "RECEIVED", deliveryAttempt);
        SetNotificationStatusTask.SetNotificationStatusCallback callback =
                new SetNotificationStatusTask.SetNotificationStatusCallback() {
                    @Override
                    public void onSuccess() {
                        LOGGER.info("Successfully set notification status for notification id " + notificationId);
                    }

                    @Override
                    public void onException(Exception e) {
                        LOGGER.error("Failed to set notification status for notification id " + notificationId, e);
                        new ErrorReporter(FirebaseService.this, e, "Notification.Status").report();
                    }
                };
        // The task runs at LOW priority on the app scheduler, and its outcome is only logged or
        // reported through ErrorReporter, never added to this metric event.
        RichardApplication.fromContext(getApplicationContext()).getTaskScheduler().schedule(
                new SetNotificationStatusTask(fenceClient, notificationStatus, callback), TaskPriority.LOW);
    }

    /**
     * Processes the incoming message and schedules its handling on the event bus.
     *
     * @param metricEvent Metric event to which to record success or failure data.
     * @param data        The data to process.
     * @throws IllegalArgumentException If data could not be processed.
     */
    void processIncomingMessage(MetricEvent metricEvent, JSONObject data) {
        try {
            // recordTimes runs first, so a missing "emitTime" fails the message before "action" is
            // read, and no PushEvent is posted.
            recordTimes(metricEvent, data);
            final String action = data.getString("action");
            LOGGER.debug("Posting new PushEvent(" + action + ")");
            eventBus.post(new Events.PushEvent(action, data));
            metricEvent.addCounter("ProcessMessageError", 0);
        } catch (IllegalArgumentException e) {
            metricEvent.addCounter("ProcessMessageError", 1);
            throw e;
        } catch (JSONException e) {
            metricEvent.addCounter("ProcessMessageError", 1);
            // Wrap JSONException in an IllegalArgumentException.
            throw new IllegalArgumentException("Message in Firebase notification was not in the correct format.");
        }
    }

    private void recordTimes(MetricEvent metricEvent, JSONObject data) throws JSONException {
        DateTime messageArrivalTime = DateTime.now();
        metricEvent.addString("MessageArrivalTime", messageArrivalTime.toString());
        long emitTimeMillis = data.getLong("emitTime");
        // The latency is the device clock at arrival minus the sender's emitTime, for example 1500
        // − 1200 = 300 ms. Clock skew between the two can make it negative.
        long snsDeliveryLatency = messageArrivalTime.getMillis() - emitTimeMillis;
        metricEvent.addTimer("SnsToDeviceLatency", snsDeliveryLatency);
    }
}
