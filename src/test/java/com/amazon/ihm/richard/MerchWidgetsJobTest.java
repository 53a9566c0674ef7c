/*
 * Opens store-1's menu and inspects the widget views inside the merch container. It checks
 * billboards with loaded images, a featured product, a four-pack, two promotions and a text
 * widget, each by its shown texts, while an added CAROUSEL slot must show nothing. A second test
 * adds a featured product and a four-pack without links in later slots. It then rebinds the first
 * linked row of each type to its later position and checks that the link is hidden. ofType and
 * collect walk the view tree and keep only shown views of a given class.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.ihm.richard.views.merch.BillboardView;
import com.amazon.ihm.richard.views.merch.FeaturedProductView;
import com.amazon.ihm.richard.views.merch.ProductFourPackView;
import com.amazon.ihm.richard.views.merch.PromotionView;
import com.amazon.ihm.richard.views.merch.TextWidgetView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Featured content: the menu's merch page shows each widget of getScheduledContent through its view.
 */
public class MerchWidgetsJobTest extends StandInTestBase {

    @Test
    public void eachWidgetShowsThroughItsViewAndAnUnknownOneIsLeftOut() throws Exception {
        // Slot mobile-10 gets a CAROUSEL, which no widget view shows, so its title must not appear
        // among the texts.
        server.set("/scheduledContent/app-home/mobile-10",
                "{\"type\": \"CAROUSEL\", \"content\": {\"title\": \"Spinning deals\"}}");
        RichardActivity main = MenuJobTest.openMenu(new AppWalk());

        View merch = main.getVisibleFragment().getView().findViewById(R.id.merch_container);
        List<View> billboards = ofType(merch, BillboardView.class);
        assertEquals(2, billboards.size());
        for (View billboard : billboards) {
            // Each billboard's image must have loaded as a bitmap, not merely be present and
            // empty.
            assertTrue(((ImageView) billboard.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        }
        assertEquals(Arrays.asList("Quinoa Power Bowl", "$9.49", "See all bowls"),
                AppWalk.visibleTexts(ofType(merch, FeaturedProductView.class).get(0)));
        View fourPack = ofType(merch, ProductFourPackView.class).get(0);
        assertEquals(Arrays.asList("Morning favorites", "Shop breakfast"), AppWalk.visibleTexts(fourPack));
        // All four product slots must be shown, even though the four-pack's texts hold only its
        // title and link.
        for (int id : new int[] {R.id.product_1, R.id.product_2, R.id.product_3, R.id.product_4}) {
            assertTrue(fourPack.findViewById(id).isShown());
        }
        List<View> promotions = ofType(merch, PromotionView.class);
        assertEquals(Arrays.asList("20% off pastries"), AppWalk.visibleTexts(promotions.get(0)));
        assertEquals(Arrays.asList("15% off juices", "This week only"), AppWalk.visibleTexts(promotions.get(1)));
        // The count is checked after the texts, so a missing promotion fails on get(1) first.
        assertEquals(2, promotions.size());
        assertEquals(Arrays.asList("Grab and go",
                "Scan your key at the gate, take what you need and go. Your receipt follows shortly.",
                "Receipts can take a few minutes to arrive."),
                AppWalk.visibleTexts(ofType(merch, TextWidgetView.class).get(0)));
        List<String> texts = AppWalk.visibleTexts(merch);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("3 products", "Sea Salt Chips", "$1.99",
                "Dark Chocolate Bar", "Trail Mix", "$4.29")));
        assertEquals("Today at the market", main.getSupportActionBar().getTitle());
        // The CAROUSEL title is absent from all merch texts, so an unknown widget type is left out
        // instead of shown.
        assertFalse(texts.contains("Spinning deals"));
    }

    @Test
    public void aRowReusedForAWidgetWithoutALinkHidesTheLinkOfTheEarlierOne() throws Exception {
        // Slots mobile-10 and mobile-11 hold content with no link, giving each type a later
        // position to rebind to.
        server.set("/scheduledContent/app-home/mobile-10",
                "{\"type\": \"FEATURED_PRODUCT\", \"content\": {\"asins\": [\"B0ST000009\"]}}");
        server.set("/scheduledContent/app-home/mobile-11",
                "{\"type\": \"PRODUCT_4PACK\", \"content\": {\"asins\": [\"B0ST000001\"], \"title\": \"Quick bites\"}}");
        RichardActivity main = MenuJobTest.openMenu(new AppWalk());

        View merch = main.getVisibleFragment().getView().findViewById(R.id.merch_container);
        RecyclerView widgets = (RecyclerView) merch.findViewById(R.id.widget_container);
        for (Class<? extends View> type : Arrays.asList(FeaturedProductView.class, ProductFourPackView.class)) {
            // The row of the widget with a link, rebound as the list does when it reuses it further down.
            RecyclerView.ViewHolder row = widgets.getChildViewHolder(ofType(merch, type).get(0));
            assertTrue(row.itemView.findViewById(R.id.link).isShown());
            // Scans down from one past the row to the next position with the same view type. A
            // featured product at 2 whose next match is at 9 is rebound to 9.
            int later = row.getAdapterPosition() + 1;
            while (widgets.getAdapter().getItemViewType(later) != row.getItemViewType()) {
                later++;
            }
            // bindViewHolder reuses the same holder, as the list does when recycling, so a link
            // left visible by the earlier bind would still show here.
            widgets.getAdapter().bindViewHolder(row, later);
            assertFalse(type.getSimpleName(), row.itemView.findViewById(R.id.link).isShown());
        }
    }

    private static List<View> ofType(View root, Class<? extends View> type) {
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static void collect(View view, Class<? extends View> type, List<View> found) {
        // isShown requires the view and all its ancestors to be visible, so hidden widgets are not
        // counted.
        if (type.isInstance(view) && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the list holds views in layout order, which
            // the get(0) and get(1) lookups rely on.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
