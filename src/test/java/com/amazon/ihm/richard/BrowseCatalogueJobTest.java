/*
 * Walks the menu from the line-of-trade grid down to one product's detail dialog, checking the
 * visible fragment and its texts at each step. A second test makes the listing call fail. A third
 * leaves the screen and returns while the first page loads. Every tap goes through tapText, which
 * climbs to the nearest clickable ancestor and settles afterwards, so the next screen is in place
 * before assertions read it. Faults are arranged on the shared server through /faults entries that
 * name the call to fail.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.amazon.ihm.richard.menu.CategoriesFragment;
import com.amazon.ihm.richard.menu.MenuFragment;
import com.amazon.ihm.richard.menu.ProductListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Browsing the menu: a category of the menu's grid lists its subcategories, a leaf category lists its
 * products with their prices (getProductListing), and a product opens its details (getProductDetails), the
 * images loaded through Glide from the server.
 */
public class BrowseCatalogueJobTest extends StandInTestBase {

    @Test
    public void aCategoryLeadsToItsProductsAndAProductToItsDetails() {
        // openMenu is shared with MenuJobTest, so every test here starts from the same menu
        // screen.
        RichardActivity main = MenuJobTest.openMenu(new AppWalk());

        // The search is limited to lines_of_trade_container, so a "Breakfast" text elsewhere on
        // the screen cannot be tapped instead.
        tapText(main.getVisibleFragment().getView().findViewById(R.id.lines_of_trade_container), "Breakfast");
        assertTrue(main.getVisibleFragment() instanceof CategoriesFragment);
        List<String> subcategories = AppWalk.visibleTexts(main.getVisibleFragment().getView());
        // containsAll tolerates other texts on screen. The full list is passed as the failure
        // message so a miss shows what was there.
        assertTrue(subcategories.toString(), subcategories.containsAll(Arrays.asList("Pastries", "Yogurt & Fruit")));

        tapText(main.getVisibleFragment().getView(), "Pastries");
        assertTrue(main.getVisibleFragment() instanceof ProductListFragment);
        assertEquals("Pastries", main.getSupportActionBar().getTitle());
        List<String> products = AppWalk.visibleTexts(main.getVisibleFragment().getView());
        // Prices are checked only for presence, not for which product they sit beside or in what
        // order.
        assertTrue(products.toString(), products.containsAll(Arrays.asList("3 products",
                "Butter Croissant", "$3.49", "Blueberry Muffin", "$2.99")));

        tapText(main.getVisibleFragment().getView(), "Blueberry Muffin");
        Dialog detail = AppWalk.shownDialog();
        List<String> details = AppWalk.visibleTexts(detail.getWindow().getDecorView());
        // The detail dialog shows the muffin's name, its seller and both prices, $3.49 and $2.99.
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Blueberry Muffin", "Morning Bakery", "$3.49", "$2.99")));
        // A BitmapDrawable means the server image finished loading into the view. An image that
        // never loaded fails this check.
        assertTrue(((ImageView) detail.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aListingThatFailsShowsTheErrorAndCancelGoesBackToTheMenu() throws Exception {
        RichardActivity main = MenuJobTest.openMenu(new AppWalk());
        // The fault is set only after the menu has opened, so the menu loads normally and only the
        // listing requested by the next tap meets it.
        server.set("/faults/getProductListing",
                "{\"type\": \"com.amazon.ihmfence.coral#NonRetryableException\", \"remaining\": 1}");

        tapText(main.getVisibleFragment().getView().findViewById(R.id.lines_of_trade_container), "Snacks");

        // The product list screen still opens, and the error comes as a dialog over it.
        assertTrue(main.getVisibleFragment() instanceof ProductListFragment);
        Dialog dialog = AppWalk.shownDialog();
        assertTrue(AppWalk.visibleTexts(dialog.getWindow().getDecorView())
                .contains(main.getString(R.string.error_dialog_general_body_nonretryable)));
        // The dialog's negative button pops back to the menu rather than leaving an empty product
        // list showing.
        AppWalk.click(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(main.getVisibleFragment() instanceof MenuFragment);
    }

    @Test
    public void leavingAndComingBackWhileTheFirstPageLoadsListsEachProductOnce() {
        AppWalk walk = new AppWalk();
        RichardActivity main = MenuJobTest.openMenu(walk);
        tapText(main.getVisibleFragment().getView().findViewById(R.id.lines_of_trade_container), "Breakfast");
        // The server answers nothing while the test holds its state, so the first page is still loading.
        synchronized (ReflectionHelpers.getField(server, "state")) {
            // The tap, the trip to the background and the return all happen while the server is
            // held. The list screen is therefore restored before its first page has arrived.
            tapText(main.getVisibleFragment().getView(), "Pastries");
            walk.background();
            walk.foreground();
        }
        // Leaving the synchronized block releases the server. settle then waits for the held page
        // to be delivered and shown.
        AppWalk.settle();

        RecyclerView list = (RecyclerView) main.getVisibleFragment().getView().findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        // Each adapter position is read through AppWalk.row, so the count covers every item the
        // adapter holds.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.addAll(AppWalk.visibleTexts(AppWalk.row(list, i)));
        }
        // Exactly one croissant row shows that the first page was listed once across the leave and
        // return, not appended a second time.
        assertEquals(rows.toString(), 1, Collections.frequency(rows, "Butter Croissant"));
    }

    /** Taps the row or tile that shows the text. */
    static void tapText(View root, String text) {
        // A text view is often not clickable itself, so the loop climbs parents until one has a
        // click listener. If no ancestor has one, the walk ends in an exception rather than a
        // silent miss.
        View view = AppWalk.withText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        AppWalk.click(view);
        // Settling here means callers can read the new screen right after the call returns.
        AppWalk.settle();
    }
}
