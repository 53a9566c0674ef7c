/*
 * Opens store-1's menu and follows the merch widgets' links, checking each result by fragment type
 * and by shown texts or loaded path. The billboard leads to a product list, "Shop breakfast" to
 * subcategories, and "20% off pastries" to a promotion page. A second test points the billboard's
 * destination at a category id the server doesn't have and checks that the menu stays with an
 * error dialog. It then sends the same id through a subcategories intent and checks that the error
 * dialog's negative button returns to the menu.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.amazon.ihm.richard.marketing.MarketingNavMessageHandler;
import com.amazon.ihm.richard.marketing.PromotionsFragment;
import com.amazon.ihm.richard.menu.CategoriesFragment;
import com.amazon.ihm.richard.menu.MenuFragment;
import com.amazon.ihm.richard.menu.ProductListFragment;
import com.amazon.ihm.richard.views.merch.BillboardView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Marketing links: the links of the merch widgets go through DeepLinkManager to the linked
 * category's screen, with its products, or to the linked promotion.
 */
public class MarketingLinksJobTest extends StandInTestBase {

    @Test
    public void merchLinksOpenTheLinkedCategoryWithItsProductsAndTheLinkedPromotion() {
        RichardActivity main = MenuJobTest.openMenu(new AppWalk());

        // The served billboard links to Pastries, so the product list is titled with that category
        // and lists its three products.
        AppWalk.click(billboard(main));
        assertTrue(main.getVisibleFragment() instanceof ProductListFragment);
        assertEquals("Pastries", main.getSupportActionBar().getTitle());
        List<String> products = AppWalk.visibleTexts(main.getVisibleFragment().getView());
        assertTrue(products.toString(), products.containsAll(Arrays.asList("3 products", "Butter Croissant", "$3.49")));

        // Back and settle return to the menu before each tap, since tapText searches only the
        // visible fragment's view.
        main.onBackPressed();
        AppWalk.settle();
        BrowseCatalogueJobTest.tapText(main.getVisibleFragment().getView(), "Shop breakfast");
        assertTrue(main.getVisibleFragment() instanceof CategoriesFragment);
        List<String> subcategories = AppWalk.visibleTexts(main.getVisibleFragment().getView());
        assertTrue(subcategories.toString(), subcategories.containsAll(Arrays.asList("Pastries", "Yogurt & Fruit")));

        main.onBackPressed();
        AppWalk.settle();
        BrowseCatalogueJobTest.tapText(main.getVisibleFragment().getView(), "20% off pastries");
        assertTrue(main.getVisibleFragment() instanceof PromotionsFragment);
        WebView page = (WebView) main.getVisibleFragment().getView().findViewById(R.id.webview);
        // Only the path is compared, so the promotion is identified by its id whatever base URL
        // the page uses.
        assertEquals("/promotions/promo-pastry", Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath());
    }

    @Test
    public void anUnknownCategoryInALinkLeavesTheScreenAsItWasWithTheCodesMessage() throws Exception {
        // The destination is the product-list nav intent data with refId 9999, an id not among the
        // categories. The value is stored as a JSON string, hence the quotes.
        server.set("/scheduledContent/app-home/mobile-1/content/destination",
                "\"" + MarketingNavMessageHandler.INTENT_DATA_NAV_PRODUCT_LIST + "?refId=9999\"");
        AppWalk walk = new AppWalk();
        RichardActivity main = MenuJobTest.openMenu(walk);

        AppWalk.click(billboard(main));

        // The screen stays on MenuFragment, so the unknown id is caught before any navigation, and
        // category_cannot_be_shown is the message shown.
        assertTrue(main.getVisibleFragment() instanceof MenuFragment);
        Dialog dialog = AppWalk.shownDialog();
        assertTrue(AppWalk.visibleTexts(dialog.getWindow().getDecorView())
                .contains(main.getString(R.string.category_cannot_be_shown)));
        dialog.dismiss();

        // The same category from a push notification: the category screen finds no such category.
        walk.deepLink(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketingNavMessageHandler.INTENT_DATA_NAV_SUBCATEGORIES))
                .putExtra("storeId", "store-1").putExtra("categoryId", "9999"));
        assertTrue(main.getVisibleFragment() instanceof CategoriesFragment);
        dialog = AppWalk.shownDialog();
        assertTrue(AppWalk.visibleTexts(dialog.getWindow().getDecorView())
                .contains(main.getString(R.string.error_dialog_general_body_nonretryable)));
        // Cancelling that error leaves the categories screen and returns to the menu.
        AppWalk.click(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(main.getVisibleFragment() instanceof MenuFragment);
    }

    /** The menu's first billboard, the large one of slot mobile-1. */
    private static View billboard(RichardActivity main) {
        return AppWalk.find(main.getVisibleFragment().getView().findViewById(R.id.merch_container),
                view -> view instanceof BillboardView);
    }
}
