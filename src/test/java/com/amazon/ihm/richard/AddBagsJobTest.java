/*
 * Drives the bag flow through the UI with AppWalk against a local server. Entering a store posts
 * the server's entry event to the app's event bus, and the bag button opens a sheet of that
 * store's bags. The chosen quantities are added to the active trip, which the test reads back from
 * the server. The second test checks the messages shown with no trip and in a store that sells no
 * bags.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amazon.ihm.richard.util.ObjectMappers;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Bags added to the current trip from the key screen's bag button, against the stand-in server. */
public class AddBagsJobTest extends StandInTestBase {

    @Test
    public void theChosenQuantitiesOfTheStoresBagsAreAddedToTheTrip() throws Exception {
        RichardActivity main = new AppWalk().openMain();
        enterStore(main, "store-1");

        // The bag button is found among shown views only, so a hidden copy cannot match.
        AppWalk.click(AppWalk.findShown(main.getVisibleFragment().getView(), R.id.bag_fab));

        View sheet = AppWalk.shownDialog().getWindow().getDecorView();
        List<String> texts = AppWalk.visibleTexts(sheet);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Paper Bag", "Reusable Tote")));
        assertFalse(texts.toString(), texts.contains("Insulated Bag"));
        View add = sheet.findViewById(R.id.bags_add_button);
        // Add stays disabled until some quantity has been raised.
        assertFalse(add.isEnabled());
        RecyclerView rows = sheet.findViewById(R.id.bags_recycler_view);
        View paperBag = rows.getChildAt(0).findViewById(R.id.bags_button_increment);
        // Two taps on the first row and one on the second give the quantities 2 and 1 checked
        // below.
        AppWalk.click(paperBag);
        AppWalk.click(paperBag);
        AppWalk.click(rows.getChildAt(1).findViewById(R.id.bags_button_increment));
        assertTrue(add.isEnabled());
        AppWalk.click(add);
        // Settling lets the add request and its notification finish before the trip is read.
        AppWalk.settle();

        JsonNode items = activeTrip().path("items");
        assertEquals(2, quantity(items, "B0BAG00001"));
        assertEquals(1, quantity(items, "B0BAG00002"));
        // Quantities 2 plus 1 make 3, so the expected text is the plural form for 3.
        assertTrue(AppWalk.visibleTexts(main.getWindow().getDecorView()).contains(
                main.getResources().getQuantityString(R.plurals.bags_notification_success_message, 3, 3)));
    }

    @Test
    public void withoutATripOrInAStoreThatSellsNoBagsTheButtonSaysWhy() throws Exception {
        RichardActivity main = new AppWalk().openMain();
        enterStore(main, "store-1");
        // The session is ended on the server, leaving no trip, so the bag button shows its
        // education message.
        server.putEvent("local-customer-1", "SESSION_END", null);

        AppWalk.click(AppWalk.findShown(main.getVisibleFragment().getView(), R.id.bag_fab));
        AppWalk.settle();
        assertTrue(AppWalk.visibleTexts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.bags_fab_education_message)));

        // store-2's entry replaces the session, and its bag offer leads to the fallback message
        // instead of the sheet.
        enterStore(main, "store-2");
        AppWalk.click(AppWalk.findShown(main.getVisibleFragment().getView(), R.id.bag_fab));
        AppWalk.settle();
        assertTrue(AppWalk.visibleTexts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.bags_aoh_fallback_message)));
    }

    /**
     * The customer enters the store: the server's ENTRY event, handed to the app's event bus as the
     * live-events poller hands it (the tests do not serve the queue's host).
     */
    private static void enterStore(RichardActivity main, String storeId) throws Exception {
        // putEvent's answer holds the event JSON under "message". It is written back to text with
        // toString, then read as an EntryEvent.
        String message = ObjectMappers.LAX_OBJECT_MAPPER.readTree(server.putEvent("local-customer-1", "ENTRY", storeId))
                .get("message").toString();
        Events.EntryEvent entry = ObjectMappers.LAX_OBJECT_MAPPER.readValue(message, Events.EntryEvent.class);
        RichardApplication.fromContext(main).getEventBus().post(
                new Events.ShoppingSessionStartEvent(entry.storeId, entry.timestamp, entry.bagOfferAvailability));
        AppWalk.settle();
    }

    /**
     * Returns the first of the customer's trips whose state is ACTIVE. If none is, the test fails
     * with an AssertionError.
     */
    private static JsonNode activeTrip() throws Exception {
        for (JsonNode trip : ObjectMappers.LAX_OBJECT_MAPPER.readTree(server.get("/customers/local-customer-1/trips"))) {
            if ("ACTIVE".equals(trip.path("state").asText())) {
                return trip;
            }
        }
        throw new AssertionError("No active trip");
    }

    /**
     * Gives 0 for a missing item, and asInt also gives 0 when quantity is absent.
     */
    private static int quantity(JsonNode items, String asin) {
        for (JsonNode item : items) {
            if (asin.equals(item.path("asin").asText())) {
                return item.path("quantity").asInt();
            }
        }
        return 0;
    }
}
