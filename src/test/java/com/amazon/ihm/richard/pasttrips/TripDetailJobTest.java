package com.amazon.ihm.richard.pasttrips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.customerservice.ContactUsFragment;
import com.amazon.ihm.richard.key.KeyFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A receipt, opened from the trips list and from the receipt-ready link, against the stand-in. */
public class TripDetailJobTest extends StandInTestBase {

    @Test
    public void aReceiptShowsTheServersItemsChargesPromotionsAndAdAndAReceiptUnderReviewIsMarkedStarted() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        AppWalk.click(main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_your_trips));
        RecyclerView trips = (RecyclerView) main.getVisibleFragment().getView().findViewById(R.id.trips_list_recycler);
        // Row 4 is the first charged trip: it follows the pending header, two pending trips and
        // the charged header.
        AppWalk.click(AppWalk.row(trips, 4));

        List<List<String>> charged = receipt(main);
        // Row 0 is the header, items start at row 1, and the footer is the last row.
        assertEquals(Arrays.asList("Butter Croissant", "$6.98", "2 × $3.49"), charged.get(1).subList(0, 3));
        assertEquals(Arrays.asList("Cold Brew Coffee", "$3.99"), charged.get(2).subList(0, 2));
        assertEquals(Arrays.asList("Turkey & Swiss Sandwich", "$7.99"), charged.get(3).subList(0, 2));
        List<String> footer = charged.get(4);
        // 6.98 + 3.99 + 7.99 = 18.96; less 1.40 promotions plus 1.81 tax gives 19.37.
        assertEquals(Arrays.asList("Subtotal", "$18.96", "Promotions", "-$1.40", "Tax", "$1.81", "Total", "$19.37",
                "You saved", "$1.40"), footer.subList(0, 10));
        assertTrue(footer.toString(), footer.contains("Order order-alex-1") && footer.contains("Try our cold brew"));

        // Not started before the receipt is opened, so the later STARTED comes from opening it.
        assertFalse(server.get("/customers/local-customer-1/trips/1/ciloState").contains("STARTED"));
        openReceipt(walk, "store-2", "session-alex-2", "purchase-alex-2");
        List<List<String>> underReview = receipt(main);
        assertEquals(Arrays.asList("Caprese Sandwich", "$7.49"), underReview.get(1).subList(0, 2));
        assertEquals(Arrays.asList("Orange Juice", "$6.98", "2 × $3.49"), underReview.get(2).subList(0, 3));
        // No promotions here: 7.49 + 6.98 = 14.47, plus 1.49 tax is 15.96.
        assertEquals(Arrays.asList("Subtotal", "$14.47", "Tax", "$1.49", "Total", "$15.96"), underReview.get(3).subList(0, 6));
        assertEquals("\"STARTED\"", server.get("/customers/local-customer-1/trips/1/ciloState"));
        // Opened over the other receipt, it still lands on top of the trips list.
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aLinkWithoutPurchaseIdAndIneligibleItemsAreRefusedWithTheirMessages() throws Exception {
        // Set before the app opens, so the receipt is loaded with the refunded quantity already in
        // place.
        server.set("/customers/local-customer-1/trips/3/items/1/refundedQuantity", "2");
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();

        openReceipt(walk, "store-1", "session-alex-1", null);
        // Without a purchaseId the link does not open a receipt and the key screen stays visible.
        assertTrue(main.getVisibleFragment() instanceof KeyFragment);

        // Both units of the second item of trip 4 are refunded already.
        openReceipt(walk, "store-1", "session-alex-4", "purchase-alex-4");
        // Position 2 is the second item, since row 0 is the header.
        tapItemAction(main, 2, R.id.action_refund);
        assertEquals(Arrays.asList(main.getString(R.string.refund_dialog_unable_to_process_title),
                main.getString(R.string.refund_dialog_no_eligible_units_error_message)), AppWalk.dialogTexts().subList(0, 2));
        // Dismissed so the next dialog lookup finds the new dialog.
        AppWalk.shownDialog().dismiss();

        // Trip 6 ended 45 days ago, past the 30-day refund window.
        walk.deepLink("richard://key");
        openReceipt(walk, "store-1", "session-alex-6", "purchase-alex-6");
        tapItemAction(main, 1, R.id.action_refund);
        assertEquals(Arrays.asList(main.getString(R.string.refund_dialog_unable_to_process_title),
                main.getString(R.string.refund_dialog_time_window_lapsed_error_message)), AppWalk.dialogTexts().subList(0, 2));
        AppWalk.click(((AlertDialog) AppWalk.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The lapsed-window dialog's positive button leads to customer service.
        assertTrue(main.getVisibleFragment() instanceof ContactUsFragment);
    }

    /** Hands the main activity the receipt-ready link for that trip, as the receipt banner and notification do. */
    public static void openReceipt(AppWalk walk, String storeId, String sessionId, String purchaseId) {
        // A null purchaseId is still put as an extra, standing for a link that omits it.
        walk.deepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("richard://cilo"))
                .putExtra("storeId", storeId).putExtra("sessionId", sessionId).putExtra("purchaseId", purchaseId));
    }

    /** Taps the receipt's item at that position, then an action of the item (refund, feedback). */
    public static void tapItemAction(RichardActivity main, int position, int action) {
        View item = AppWalk.row(main, position);
        // The row is clicked before its action, and the action view is looked up inside that row.
        AppWalk.click(item);
        AppWalk.click(item.findViewById(action));
    }

    /** The texts of each row of the receipt on screen: header, items, footer. */
    public static List<List<String>> receipt(RichardActivity main) {
        // Settles first so the receipt has loaded; the fragment check makes a wrong screen fail
        // here rather than on a row index.
        AppWalk.settle();
        assertTrue(main.getVisibleFragment() instanceof TripDetailFragment);
        RecyclerView list = (RecyclerView) main.getVisibleFragment().getView().findViewById(R.id.recycler_view);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are fetched one index at a time up to the adapter's count, so rows off screen
            // are included too.
            rows.add(AppWalk.visibleTexts(AppWalk.row(list, i)));
        }
        return rows;
    }
}
