/*
 * Drives the app from the drawer's help item to the legal page, then checks that each of its three
 * entries opens a help node viewer whose title and shown texts match the expected privacy,
 * licensing and terms strings. The open helper taps one entry, records the action bar title
 * followed by the visible texts, and then backs out. Backing out means each later entry is tapped
 * from the legal page again.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The legal page, from the help list; each entry opens its help node from the server's help tree. */
public class LegalJobTest extends StandInTestBase {

    @Test
    public void eachLegalEntryOpensItsHelpNode() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        AppWalk.click(AppWalk.drawerItem(main, R.id.drawer_help));
        RecyclerView help = (RecyclerView) main.getVisibleFragment().getView().findViewById(R.id.recycler_view);
        // The legal row is found by position as the second-to-last item of the help list: with 5
        // rows this taps position 3. Adding or moving a row after it would make this tap a
        // different entry.
        AppWalk.click(AppWalk.row(help, help.getAdapter().getItemCount() - 2));
        assertTrue(main.getVisibleFragment() instanceof LegalFragment);

        assertEquals(Arrays.asList(main.getString(R.string.legal_privacy_policy_button),
                "Which of my details does the store keep?",
                "Your account, your card and the items you take, to charge you and to show your receipts."),
                open(main, R.id.legal_privacy_policy_button));
        assertEquals(Arrays.asList(main.getString(R.string.legal_licensing_button), "Whose software is in the app?",
                "Open-source libraries, each under its own licence; the list comes with the app."),
                open(main, R.id.legal_licensing_button));
        assertEquals(Arrays.asList(main.getString(R.string.legal_terms_of_use_button), "Which terms apply when I shop?",
                "The store's terms of use apply to the app and to every trip. Customer service can send you a copy."),
                open(main, R.id.legal_terms_of_use_button));
    }

    /** Taps the legal entry, returns the page's title and texts, and goes back to the legal page. */
    private static List<String> open(RichardActivity main, int entry) {
        AppWalk.click(main.getVisibleFragment().getView().findViewById(entry));
        assertTrue(main.getVisibleFragment() instanceof HelpNodeViewerFragment);
        List<String> page = new ArrayList<>();
        // The action bar title comes first in the list, so each expected list starts with the
        // entry's own button label.
        page.add(main.getSupportActionBar().getTitle().toString());
        page.addAll(AppWalk.visibleTexts(main.getVisibleFragment().getView()));
        // Back and settle must restore LegalFragment before the next call, because the next open
        // looks up its entry on the visible fragment's view.
        main.onBackPressed();
        AppWalk.settle();
        return page;
    }
}
