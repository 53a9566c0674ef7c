/*
 * Feeds one batch of queue messages through PollForEventsRunnable and records what it posts and
 * deletes. The AmazonSQS is a dynamic proxy whose receive returns the given messages and whose
 * delete records the receipt handle. The test subscribes itself to a fresh EventBus, so `posted`
 * holds exactly the events the poller posts, in order. One run is followed by cancel, and then
 * both lists are checked.
 */
package com.amazon.ihm.richard.sqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.ihm.richard.Events;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.google.common.cache.CacheBuilder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * How the poller reads one batch of queue messages: each cart message is parsed into its event
 * with the store, session and purchase it names; a receipt without a purchase, a message without
 * a type and a message seen before are not posted; every message is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveEventMessagesTest {
    /**
     * Deletes are recorded only when they name this URL; a delete for any other queue throws.
     */
    private static final String QUEUE_URL = "https://sqs.us-east-1.amazonaws.com/123456789012/events";

    /**
     * Every event the poller posts, in posting order, collected by onEvent.
     */
    private final List<Object> posted = new ArrayList<>();
    /**
     * Receipt handles passed to deleteMessage, in call order.
     */
    private final List<String> deleted = new ArrayList<>();

    /**
     * Subscribing to Object makes this method receive every event type posted on the bus.
     */
    @Subscribe
    public void onEvent(final Object event) {
        posted.add(event);
    }

    @Test
    public void cartMessagesArePostedWithTheirStoreAndTheUnhandledOnesAreOnlyDeleted() throws Exception {
        // Shared store, session, event and timestamp fields spliced into each cart message below.
        final String cart = "\"storeId\":\"store-1\",\"sessionid\":\"session-1\",\"eventId\":\"e-1\",\"timestamp\":1700000000000";
        // Six messages: m1 session end, m2 receipt with a purchase, m3 zero-item trip, m4 receipt
        // without a purchase, m5 without a type, and m1 again as a repeat.
        final AmazonSQS sqs = queueAnswering(
                message("m1", "{\"type\":\"SESSION_END\"," + cart + "}"),
                message("m2", "{\"type\":\"CUSTOMER_REVIEW\"," + cart + ",\"purchaseId\":\"purchase-1\",\"title\":\"Receipt ready\"}"),
                message("m3", "{\"type\":\"ZERO_ITEM_TRIP\"," + cart + ",\"purchaseId\":\"purchase-2\",\"message\":\"No charge\"}"),
                message("m4", "{\"type\":\"CUSTOMER_REVIEW\"," + cart + "}"),
                message("m5", "{\"storeId\":\"store-1\"}"),
                message("m1", "{\"type\":\"SESSION_END\"," + cart + "}"));
        // A bus of its own keeps events from other subscribers or tests out of `posted`.
        final EventBus eventBus = EventBus.builder().build();
        eventBus.register(this);
        final PollForEventsRunnable poller = new PollForEventsRunnable(
                new GetQueueDetailsTask.SqsQueueDetails(sqs, QUEUE_URL, Long.MAX_VALUE),
                new Handler(Looper.getMainLooper()), eventBus,
                AndroidMetricsFactoryImpl.getInstance(RuntimeEnvironment.getApplication()),
                CacheBuilder.newBuilder().<String, Boolean>build());

        poller.run();
        poller.cancel();

        // Of the six messages, only m1, m2 and m3 produce events; m4, m5 and the repeated m1
        // produce none.
        assertEquals(3, posted.size());
        final Events.SessionEndEvent sessionEnd = (Events.SessionEndEvent) posted.get(0);
        assertEquals(Arrays.asList("store-1", "session-1"), Arrays.asList(sessionEnd.getStoreId(), sessionEnd.getSessionId()));
        final Events.ReceiptReadyEvent receipt = (Events.ReceiptReadyEvent) posted.get(1);
        assertEquals(Arrays.asList("store-1", "session-1", "purchase-1", "Receipt ready"),
                Arrays.asList(receipt.getStoreId(), receipt.getSessionId(), receipt.getPurchaseId(), receipt.getTitle()));
        final Events.ZeroItemTripEvent zeroItem = (Events.ZeroItemTripEvent) posted.get(2);
        assertEquals(Arrays.asList("store-1", "purchase-2", "No charge"),
                Arrays.asList(zeroItem.getStoreId(), zeroItem.getPurchaseId(), zeroItem.getMessage()));
        // The zero-item message carries "message" and no "title", so its title is null.
        assertNull(zeroItem.getTitle());
        // Every message is deleted, including the unhandled ones and both copies of m1, in receive
        // order.
        assertEquals(Arrays.asList("handle-m1", "handle-m2", "handle-m3", "handle-m4", "handle-m5", "handle-m1"), deleted);
    }

    /** A queue whose first receive returns the messages; deletes are recorded. */
    private AmazonSQS queueAnswering(final Message... messages) {
        // Dispatch goes by method name; every other AmazonSQS method throws, so any unexpected
        // call fails the test.
        return (AmazonSQS) Proxy.newProxyInstance(AmazonSQS.class.getClassLoader(), new Class<?>[] {AmazonSQS.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("receiveMessage")) {
                        // Each receiveMessage call returns the same messages.
                        return new ReceiveMessageResult().withMessages(messages);
                    }
                    // This matches the deleteMessage(queueUrl, receiptHandle) form, with the URL
                    // in args[0] and the handle in args[1].
                    if (method.getName().equals("deleteMessage") && QUEUE_URL.equals(args[0])) {
                        deleted.add((String) args[1]);
                        return null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /** A queue message as the notification topic delivers it: the event as a string in "Message". */
    private static Message message(final String id, final String event) throws Exception {
        // The event is JSON stored as a string inside the body's JSON, so it is parsed twice; id
        // m3 gets receipt handle "handle-m3".
        return new Message().withMessageId(id).withReceiptHandle("handle-" + id)
                .withBody(new JSONObject().put("Message", event).toString());
    }
}
