package com.amazon.ihm.richard.pasttrips;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.purchase.ChargeDetail;
import com.amazon.ihm.fence.purchase.Currency;
import com.amazon.ihm.fence.purchase.LineItem;
import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Past trips, from the drawer, richard://trips and richard://exit, against the stand-in. */
public class TripSummariesJobTest extends StandInTestBase {

    @Test
    public void eachEntryListsTheServersTripsNewestFirstPageByPageWithTheirItemCounts() throws Exception {
        server.set("/tripsPageSize", "2");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        // Pending first (trips 2 and 3), then charged (1, 4, 5, 6), each section newest first.
        List<String> expected = Arrays.asList("Charges pending", trip(main, 1, 3), trip(main, 2, 0),
                "Charged", trip(main, 0, 4), trip(main, 3, 6), trip(main, 4, 2), trip(main, 5, 4));

        AppWalk.click(main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_your_trips));
        assertEquals(expected, shownTrips(main));

        walk.deepLink("richard://key");
        walk.deepLink("richard://trips");
        assertEquals(expected, shownTrips(main));

        walk.deepLink("richard://exit");
        assertEquals(expected, shownTrips(main));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** The list is told where each appended trip and each header lands, headers after the trips. */
    @Test
    public void appendedTripsAndHeadersAreAnnouncedWhereTheyLand() {
        TripListAdapter adapter = new TripListAdapter(null);
        final List<String> changes = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                changes.add("+" + positionStart);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                changes.add("-" + positionStart);
            }
        });

        adapter.appendTrips(Arrays.asList(trip("ACTIVE"), trip("CONFIRMED")));
        adapter.appendFailedPaymentHeader("$1.00");
        adapter.appendFailedPaymentHeader(null);

        // The active trip at 0 and the charged one after it; then the pending header above them and
        // the charged header between them; then the failed payment header in and out at the top.
        assertEquals(Arrays.asList("+0", "+1", "+0", "+2", "+0", "-0"), changes);
    }

    private static DetailedShoppingTrip trip(String state) {
        return new DetailedShoppingTrip("session", "purchase", 0, 0, null, null, state, null, null,
                Collections.<LineItem>emptyList(), Collections.<String, Currency>emptyMap(),
                Collections.<String, List<ChargeDetail>>emptyMap(), null, null, null, null);
    }

    /** The row of the customer's trip at that index of the data: its date and item count. */
    private static String trip(RichardActivity main, int index, int items) {
        long startTime = Long.parseLong(server.get("/customers/local-customer-1/trips/" + index + "/startTime"));
        return TripFormatUtils.getLocalLongDayShortDateString(startTime) + " | "
                + main.getResources().getQuantityString(R.plurals.item_quantity, items, items);
    }

    /** Each row of the trips list, scrolled into view in turn: a header's text, or a trip's date and count. */
    private static List<String> shownTrips(RichardActivity main) {
        AppWalk.settle();
        assertEquals(TripSummariesFragment.class, main.getVisibleFragment().getClass());
        RecyclerView list = (RecyclerView) main.getVisibleFragment().getView().findViewById(R.id.trips_list_recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            List<String> texts = AppWalk.visibleTexts(AppWalk.row(list, i));
            rows.add(texts.size() == 1 ? texts.get(0) : texts.get(0) + " | " + texts.get(texts.size() - 1));
        }
        return rows;
    }
}
