/*
 * Long-polls one SQS queue, turns the notifications it receives into EventBus events and
 * reschedules itself on a Handler. Each run checks for cancellation and posts
 * SqsCredentialsExpiringEvent if the renewal deadline has passed, while still polling. It receives
 * up to ten messages, dispatches each by its inner "type", deletes every one and records one
 * metric event. A normal run reposts immediately and a retryable error reposts after 2.5 s. A
 * sixth retryable error in a row, or any non-retryable error, posts SqsFailureEvent and stops. The
 * message ID cache lets redelivered messages be dropped.
 */
package com.amazon.ihm.richard.sqs;

import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ObjectMappers;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;

import java.net.SocketTimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollForEventsRunnable implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(PollForEventsRunnable.class);

    private final AmazonSQS sqsClient;
    private final String queueUrl;
    /**
     * Deadline on the elapsedRealtime clock, copied from the queue details.
     */
    private final long queueCredentialsElapsedRealtimeRenewalMs;
    private final Handler handler;

    // Telemetry
    private final MetricsFactory metricsFactory;

    // Subscribers
    private final EventBus eventBus;

    /**
     * Message IDs already handled, checked by presence only; its size is reported to metrics after
     * each non-empty batch.
     */
    private final Cache<String, Boolean> messageIdCache;

    // State
    private volatile boolean isCancelled;
    /**
     * Receive calls that returned without an exception since construction or restart, empty polls
     * included; this count is reported in SqsFailureEvent.
     */
    private int successfulRuns;
    /**
     * Consecutive retryable failures; any run that ends without a retryable error resets it to 0.
     */
    private int sequentialErrors;

    public PollForEventsRunnable(final GetQueueDetailsTask.SqsQueueDetails queueDetails, final Handler handler,
                                 final EventBus eventBus, final MetricsFactory metricsFactory,
                                 final Cache<String, Boolean> messageIdCache) {
        this.sqsClient = queueDetails.getSqsClient();
        this.queueUrl = queueDetails.getQueueUrl();
        this.queueCredentialsElapsedRealtimeRenewalMs = queueDetails.getElapsedRealtimeRenewalMs();
        this.handler = handler;
        this.eventBus = eventBus;
        this.metricsFactory = metricsFactory;
        this.messageIdCache = messageIdCache;
    }

    /**
     * Only resets the state; polling resumes only once the caller posts this runnable to the
     * handler again.
     */
    public void restart() {
        isCancelled = false;
        successfulRuns = 0;
        sequentialErrors = 0;
    }

    public void cancel() {
        this.isCancelled = true;
        // Passing null removes every pending callback and message on this handler, not only this
        // runnable's.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void run() {
        // Flags the run to StrictMode as slow, because the receive call below can block for up to
        // 20 seconds.
        StrictMode.noteSlowCall("SQS should not be polled on main thread");
        // Stops a run that was already executing, or was queued, when cancel was called.
        if (isCancelled) {
            LOGGER.debug("Cancelling stale SQS poll attempt");
            return;
        }

        // Once past the deadline this event is posted on every run until a new runnable replaces
        // this one.
        if (SystemClock.elapsedRealtime() > queueCredentialsElapsedRealtimeRenewalMs) {
            LOGGER.debug("Credentials expiring soon; signaling for refresh but continuing to poll for now.");
            eventBus.post(new Events.SqsCredentialsExpiringEvent());
        }

        LOGGER.debug("Polling SQS at " + queueUrl);
        // Long poll of up to 20 s for up to 10 messages. Messages are hidden from other receivers
        // for 10 s, so any message left undeleted becomes visible again after that.
        final ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest()
                .withQueueUrl(queueUrl)
                .withMaxNumberOfMessages(10)
                .withVisibilityTimeout(10)
                .withWaitTimeSeconds(20);

        // Counters are first added with value 0 and raised when the case occurs

        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "SqsMessageEvent");
        metricEvent.addCounter("NoOpSqsRequest", 0);
        boolean errorOccurred = false;
        try {
            metricEvent.addCounter("Error", 0);
            final ReceiveMessageResult receiveMessageResult = sqsClient.receiveMessage(receiveMessageRequest);
            // A null or empty list skips handling but still counts as a successful run.
            if (receiveMessageResult.getMessages() != null && receiveMessageResult.getMessages().size() > 0) {
                for (final Message message : receiveMessageResult.getMessages()) {
                    handleSqsMessage(message, metricEvent);
                }
                metricEvent.addCounter("MessageIdCacheSize", messageIdCache.size());
            }
            successfulRuns++;
        } catch (final Exception ex) {
            // Socket timeouts are counted as no-op requests, not as errors
            if (ex.getCause() instanceof SocketTimeoutException) {
                metricEvent.addCounter("NoOpSqsRequest", 1);
            } else if (handleException(metricEvent, ex)) {
                errorOccurred = true;
            } else {
                // A non-retryable error stops polling at once, whatever the count of sequential
                // errors.
                isCancelled = true;
                eventBus.post(new Events.SqsFailureEvent(successfulRuns));
            }
        } finally {
            // The metric is recorded on every path, including after errors.
            metricsFactory.record(metricEvent);
        }

        if (!isCancelled) {
            if (errorOccurred) {
                sequentialErrors++;
                // Example: five retryable errors in a row are each retried after 2500 ms; the
                // sixth raises the count to 6, which exceeds 5, so polling stops.
                if (sequentialErrors > 5) {
                    LOGGER.debug("Stopping SQS polling after {} successive errors.", sequentialErrors);
                    eventBus.post(new Events.SqsFailureEvent(successfulRuns));
                    isCancelled = true;
                    return;
                }
                handler.postDelayed(this, 2500);
            } else {
                // Socket timeouts also reach this branch, so they reset the error count and poll
                // again immediately.
                sequentialErrors = 0;
                handler.post(this);
            }
        }
    }

    private void handleSqsMessage(final Message message, MetricEvent metricEvent) {
        metricEvent.addCounter("NotificationPayloadError", 0);
        metricEvent.addCounter("DuplicateMessageCount", 0);
        // MessageCount counts every received message, duplicates included
        metricEvent.addCounter("MessageCount", 1);

        final String messageId = message.getMessageId();
        // A duplicate is deleted again without being dispatched to subscribers.
        if (messageIdCache.getIfPresent(messageId) != null) {
            LOGGER.debug("Received duplicate message with messageId " + messageId);
            metricEvent.addCounter("DuplicateMessageCount", 1);
            sqsClient.deleteMessage(queueUrl, message.getReceiptHandle());
            return;
        }
        try {
            // The message body carries the actual payload as a JSON string in its "Message" field
            final JSONObject sqsPayload = new JSONObject(message.getBody());
            final String messageJson = sqsPayload.getString("Message");
            final JSONObject innerMessage = new JSONObject(messageJson);
            LOGGER.trace("Received: " + innerMessage);
            // A message without a type is only logged, but the finally block still caches and
            // deletes it.
            if (innerMessage.has("type")) {
                final String messageType = innerMessage.getString("type");
                LOGGER.debug("Received " + messageType + ", messageId: " + message.getMessageId());
                switch (messageType) {
                    case "SESSION_END":
                        // The full inner JSON is mapped onto the typed event with the lax object
                        // mapper.
                        final Events.SessionEndEvent sessionEndEvent = ObjectMappers.LAX_OBJECT_MAPPER.readValue(messageJson, Events.SessionEndEvent.class);
                        eventBus.post(sessionEndEvent);
                        break;

                    case "CUSTOMER_REVIEW":
                        final Events.ReceiptReadyEvent receiptReadyEvent = ObjectMappers.LAX_OBJECT_MAPPER.readValue(messageJson, Events.ReceiptReadyEvent.class);
                        final boolean hasNoPurchaseId = Strings.isNullOrEmpty(receiptReadyEvent.getPurchaseId());
                        // This counter is recorded on its own event for every CUSTOMER_REVIEW
                        // message, as 1 when the purchase ID is missing and 0 otherwise.
                        MetricsHelper.recordCounter(metricsFactory, "ReceiptReadySqsEvent", "CiloNotificationWithoutPurchaseId", hasNoPurchaseId ? 1.0 : 0.0);

                        // Without a purchase ID the event is flagged and dropped instead of
                        // posted.
                        if (hasNoPurchaseId) {
                            AndroidUtils.dCheck(LOGGER, "CiLo SQS event for session {} / {} has no associated purchase ID; cannot handle.",
                                                receiptReadyEvent.getStoreId(), receiptReadyEvent.getSessionId());
                            break;
                        }
                        eventBus.post(receiptReadyEvent);
                        break;

                    case "ENTRY":
                        final Events.EntryEvent entryEvent = ObjectMappers.LAX_OBJECT_MAPPER.readValue(messageJson, Events.EntryEvent.class);
                        // A missing timestamp is only flagged; the event is still posted with a
                        // null timestamp.
                        if (entryEvent.timestamp == null) {
                            AndroidUtils.dCheck(LOGGER, "Timestamp for entry event is missing!");
                        }
                        // ENTRY messages are not posted as they are but converted into a
                        // shopping-session start event.
                        final Events.ShoppingSessionStartEvent shoppingSessionStartEvent = new Events.ShoppingSessionStartEvent(entryEvent.storeId, entryEvent.timestamp, entryEvent.bagOfferAvailability);
                        eventBus.post(shoppingSessionStartEvent);
                        break;

                    case "ZERO_ITEM_TRIP":
                        final Events.ZeroItemTripEvent zeroItemTripEvent = ObjectMappers.LAX_OBJECT_MAPPER.readValue(messageJson, Events.ZeroItemTripEvent.class);
                        eventBus.post(zeroItemTripEvent);
                        break;

                    case "ENTRY_BLOCKED":
                        final Events.EntryBlockedEvent entryBlockedEvent = ObjectMappers.LAX_OBJECT_MAPPER.readValue(messageJson, Events.EntryBlockedEvent.class);
                        eventBus.post(entryBlockedEvent);
                        break;

                    default:
                        // Unknown types are dropped, but the finally block still deletes them.
                        LOGGER.debug("Unknown message type: {}", messageType);
                        break;
                }
            } else {
                LOGGER.warn("Received message " + message.getMessageId() + " did not have a type: " + message);
            }
        } catch (final Exception ex) {
            // A payload that fails to parse is counted and logged but is not retried, because the
            // finally block still caches and deletes it.
            metricEvent.addCounter("NotificationPayloadError", 1);
            LOGGER.error("Could not parse message payload for MessageId: " + message.getMessageId(), ex);
        } finally {
            // Mark this message as received and delete it from the queue
            messageIdCache.put(messageId, true);
            // If deleteMessage throws here, the exception propagates to run's catch, and the rest
            // of the batch is not handled.
            sqsClient.deleteMessage(queueUrl, message.getReceiptHandle());
        }
    }

    // Indicate whether we ought to try polling again
    private boolean handleException(final MetricEvent metricEvent, final Exception ex) {
        // Only an AmazonClientException that reports itself retryable counts as retryable; any
        // other exception type, such as a NullPointerException, stops polling.
        final boolean addCounterVal = ex instanceof AmazonClientException ? ((AmazonClientException) ex).isRetryable() : false;

        metricEvent.addCounter("Error", 1);
        metricEvent.addCounter("Retryable", addCounterVal ? 1 : 0);
        MetricsHelper.annotate(metricEvent, ex);

        if (addCounterVal) {
            LOGGER.warn("Retryable exception while polling SQS", ex);
            return true;
        } else {
            LOGGER.error("Non-retryable exception while polling SQS", ex);
            return false;
        }
    }
}
