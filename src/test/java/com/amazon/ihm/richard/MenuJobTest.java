/*
 * Checks the Discover screen in three cases. With store-1 as the preferred store, the menu shows
 * its categories in a grid and tab bar, its scheduled content and its hours. Without a preferred
 * store, it shows an interstitial whose button opens the store map. When getProductCategories
 * fails with a non-retryable error, the general error appears with no retry, and cancelling it
 * leaves the menu. openMenu and preferStore are package-visible, so other job tests start from
 * this same loaded menu.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.view.View;

import com.amazon.ihm.richard.menu.MenuFragment;
import com.amazon.ihm.richard.stores.StoreMapFragment;
import com.amazon.ihm.richard.stores.StoresCacheManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The store's menu: the drawer's Discover item opens MenuFragment for the preferred store, with the
 * store's categories (getProductCategories) and its scheduled content (getScheduledContent).
 */
public class MenuJobTest extends StandInTestBase {

    @Test
    public void discoverShowsThePreferredStoresCategoriesAndScheduledContent() {
        RichardActivity main = openMenu(new AppWalk());

        assertTrue(main.getVisibleFragment() instanceof MenuFragment);
        View menu = main.getVisibleFragment().getView();
        // The grid is only checked to contain these texts, so extra texts such as subtitles do not
        // fail it.
        List<String> grid = AppWalk.visibleTexts(menu.findViewById(R.id.lines_of_trade_container));
        assertTrue(grid.toString(), grid.containsAll(Arrays.asList("Breakfast", "Start the day right",
                "Lunch & Dinner", "Drinks", "Snacks", "Household")));
        // The tab bar must list exactly these names in this order, beginning with Featured.
        assertEquals(Arrays.asList("Featured", "Breakfast", "Meals", "Drinks", "Snacks", "Household"),
                AppWalk.visibleTexts(menu.findViewById(R.id.categories_tab_bar)));
        assertTrue(AppWalk.visibleTexts(menu.findViewById(R.id.merch_container)).contains("Grab and go"));
        // The store name and its trailing separator are one text, matched whole.
        assertTrue(AppWalk.visibleTexts(menu.findViewById(R.id.store_hours_view)).contains("Pine Street Market ·"));
        assertNull(AppWalk.findShown(menu, R.id.store_selection_interstitial));
    }

    @Test
    public void withoutAPreferredStoreTheMenuAsksForOneAndOpensTheStoreMap() {
        // No preferStore call is made here, so no preferred store is saved when the menu opens.
        RichardActivity main = new AppWalk().openMain();

        AppWalk.click(main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_menu));

        View menu = main.getVisibleFragment().getView();
        View interstitial = AppWalk.findShown(menu, R.id.store_selection_interstitial);
        assertNotNull(interstitial);
        assertNull(AppWalk.findShown(menu, R.id.menu_container));
        // The interstitial's button is found as its first shown view with a click listener, not by
        // id.
        View button = AppWalk.find(interstitial, view -> view.hasOnClickListeners() && view.isShown());
        AppWalk.click(button);
        assertTrue(main.getVisibleFragment() instanceof StoreMapFragment);
    }

    @Test
    public void aCategoriesLoadErrorShowsTheDiscoverErrorAndCancelLeavesTheMenu() throws Exception {
        // The fault's type sets the error getProductCategories answers with; being non-retryable
        // is why the dialog must offer no retry button.
        server.set("/faults/getProductCategories",
                "{\"type\": \"com.amazon.ihmfence.coral#NonRetryableException\", \"remaining\": 1}");
        RichardActivity main = openMenu(new AppWalk());

        Dialog dialog = AppWalk.shownDialog();
        List<String> texts = AppWalk.visibleTexts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.error_dialog_general_body_nonretryable)));
        assertFalse(texts.contains(main.getString(R.string.error_dialog_retry)));
        AppWalk.click(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(main.getVisibleFragment() instanceof MenuFragment);
    }

    /** The menu of store-1, chosen as the preferred store, from the drawer's Discover item. */
    static RichardActivity openMenu(AppWalk walk) {
        RichardActivity main = walk.openMain();
        // The preferred store is saved before the drawer item is tapped, so the menu opens for
        // store-1 and not on the interstitial.
        preferStore(main, "store-1", "Pine Street Market");
        AppWalk.click(main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_menu));
        // Settling lets the categories and scheduled-content requests complete, so callers receive
        // a loaded menu.
        AppWalk.settle();
        return main;
    }

    /** The preferred store, saved as the store details' select button saves it. */
    static void preferStore(RichardActivity main, String storeId, String name) {
        StoresCacheManager stores = RichardApplication.fromContext(main).getStoresCacheManager();
        stores.setPreferredStoreId(storeId);
        stores.setPreferredStoreName(name);
        // The brand id is set to null, so only the id and name describe the preferred store.
        stores.setPreferredStoreBrandId(null);
    }
}
