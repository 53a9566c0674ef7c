package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amazon.ihm.richard.pasttrips.TripDetailFragment;
import com.amazon.ihm.richard.pasttrips.TripSummariesFragment;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Live in-store events: signed in, the app fetches its transient queue and polls it with the
 * SQS client; each event the stand-in puts on the customer's queue reaches its screen, and the
 * message is deleted.
 */
public class LiveEventsJobTest extends StandInTestBase {
    private static final String CUSTOMER = "local-customer-1";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The SQS client calls the queue's AWS host on port 443, which the run's hosts file sends here. */
    @Override
    protected int queuePort() {
        return 443;
    }

    @Test
    public void eachEventOnTheQueueReachesItsScreen() throws Exception {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        assertNull(AppWalk.findShown(main.getVisibleFragment().getView(), R.id.bag_fab));

        // Entry at a store with bags: the key is in a trip and offers bags.
        handled("ENTRY", "store-1");
        View key = main.getVisibleFragment().getView();
        assertTrue(AppWalk.visibleTexts(key).contains(main.getString(R.string.trip_time_pending)));
        assertNotNull(AppWalk.findShown(key, R.id.bag_fab));

        // The trip ends, its receipt is ready: the banner's View opens it over the trips list.
        handled("SESSION_END", null);
        JsonNode receiptReady = handled("CUSTOMER_REVIEW", null);
        assertEquals(receiptReady.path("title").asText(), shownText(main, R.id.snackbar_text));
        AppWalk.click(AppWalk.findShown(main.getWindow().getDecorView(), R.id.snackbar_action));
        Intent receipt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("store-1", receipt.getStringExtra("storeId"));
        walk.deepLink(receipt);
        assertTrue(main.getVisibleFragment() instanceof TripDetailFragment);
        assertEquals("STARTED", trip(receiptReady.path("purchaseId").asText()).path("ciloState").asText());
        List<String> receiptTexts = AppWalk.visibleTexts(main.getVisibleFragment().getView());
        main.onBackPressed();
        AppWalk.settle();
        assertTrue(main.getVisibleFragment() instanceof TripSummariesFragment);
        View trips = main.getVisibleFragment().getView();
        for (int field : new int[] {R.id.trips_list_item_time, R.id.trips_list_item_count}) {
            assertTrue(receiptTexts.contains(((TextView) AppWalk.findShown(trips, field)).getText().toString()));
        }

        // A trip with nothing taken: its message, once the receipt banner has had its turn.
        JsonNode zeroItems = handled("ZERO_ITEM_TRIP", "store-2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(zeroItems.path("title").asText() + " " + zeroItems.path("message").asText(),
                shownText(main, R.id.snackbar_text));

        // Entry refused at the gate: the key names the blocked card.
        walk.deepLink("richard://key");
        handled("ENTRY_BLOCKED", null);
        JsonNode customer = JSON.readTree(server.get("/customers/" + CUSTOMER));
        String blockedCard = customer.at("/blockedAtGate/paymentInstrumentId").asText();
        String tail = null;
        for (JsonNode card : customer.path("paymentInstruments")) {
            tail = blockedCard.equals(card.path("id").asText()) ? card.path("tail").asText() : tail;
        }
        assertTrue(AppWalk.visibleTexts(main.getVisibleFragment().getView())
                .contains(main.getString(R.string.entry_blocked_message, tail)));
    }

    /** Puts an event on the customer's queue, lets the app take it off and handle it, and returns the event. */
    private static JsonNode handled(String type, String storeId) throws Exception {
        JsonNode event = JSON.readTree(server.putEvent(CUSTOMER, type, storeId)).path("message");
        AppWalk.settleUntil(() -> server.queuedEvents(CUSTOMER) == 0, 100);
        assertEquals(type + " is taken off the queue", 0, server.queuedEvents(CUSTOMER));
        AppWalk.settle();
        AppWalk.settle();
        return event;
    }

    private static String shownText(RichardActivity main, int id) {
        View view = AppWalk.findShown(main.getWindow().getDecorView(), id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static JsonNode trip(String purchaseId) throws Exception {
        for (JsonNode trip : JSON.readTree(server.get("/customers/" + CUSTOMER + "/trips"))) {
            if (purchaseId.equals(trip.path("purchaseId").asText())) {
                return trip;
            }
        }
        return null;
    }
}
