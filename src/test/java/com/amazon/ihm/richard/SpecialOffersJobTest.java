/*
 * Tests the special-offers item of the drawer and the promotions page it opens, against the
 * server's promotions data. Opening the page from the drawer loads /promotions on the server's
 * endpoint; once loading finishes and 3 seconds of main-looper time pass, the test checks that no
 * promotion is left unviewed and the badge is gone. A navigation link naming one promotion loads
 * that promotion's page, and the test checks that only it is marked viewed. Coming back to the
 * page from another screen still shows the promotions URL. finishLoading completes each load by
 * calling the app's WebViewClient, because Robolectric's WebView fetches nothing.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.amazon.ihm.richard.deeplinking.LinkProtocol;
import com.amazon.ihm.richard.marketing.MarketingNavMessageHandler;
import com.amazon.ihm.richard.marketing.PromotionsFragment;
import com.amazon.ihm.richard.promotions.PromotionsManager;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;

/**
 * Special offers: getAvailablePromotionsSummary badges the drawer's special-offers item with the
 * promotions not yet viewed; the item opens the promotions page on the app endpoint, which marks them viewed.
 */
public class SpecialOffersJobTest extends StandInTestBase {

    @Test
    public void theBadgedSpecialOffersItemOpensThePromotionsPageWhichMarksThemViewed() {
        RichardActivity main = new AppWalk().openMain();
        PromotionsManager promotions = RichardApplication.fromContext(main).getPromotionsManager();
        View item = main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_special_offers);
        // The server data starts with two unviewed promotions, which is what shows the badge.
        assertEquals(2, promotions.getUnviewedPromotionCount());
        assertEquals(View.VISIBLE, item.findViewById(R.id.badge_icon).getVisibility());

        AppWalk.click(item);

        assertTrue(main.getVisibleFragment() instanceof PromotionsFragment);
        assertEquals(main.getString(R.string.special_offers_header), main.getSupportActionBar().getTitle());
        WebView page = finishLoading(main);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://127.0.0.1:"));
        assertEquals("/promotions", Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath());
        // Moves the main looper's clock 3000 ms past the finished page so the viewed marking runs;
        // the item is then looked up again before its badge is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        AppWalk.settle();
        assertEquals(0, promotions.getUnviewedPromotionCount());
        item = main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_special_offers);
        assertEquals(View.GONE, item.findViewById(R.id.badge_icon).getVisibility());
    }

    @Test
    public void aPromotionsLinkOpensThatPromotionAndMarksOnlyItViewed() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        // Lowercases with Locale.US so the scheme does not depend on the default locale, as it
        // would with a Turkish locale.
        String link = LinkProtocol.Scheme.AMAZONGO.name().toLowerCase(Locale.US) + "://nav/promotion?id=promo-juice";

        // The navigation intent carries the inner promotion link in its "uri" extra.
        walk.deepLink(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketingNavMessageHandler.INTENT_DATA_NAV))
                .putExtra("uri", link));

        assertTrue(main.getVisibleFragment() instanceof PromotionsFragment);
        WebView page = finishLoading(main);
        assertEquals("/promotions/promo-juice", Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath());
        PromotionsManager promotions = RichardApplication.fromContext(main).getPromotionsManager();
        // Only promo-juice is marked viewed, so of the two unviewed promotions one is left.
        assertEquals(1, promotions.getUnviewedPromotionCount());
    }

    @Test
    public void thePromotionsPageLoadsAgainWhenTheUserComesBackToIt() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        AppWalk.click(main.findViewById(R.id.left_drawer).findViewById(R.id.drawer_special_offers));
        // The URL of the first load, compared after returning.
        String promotionsUrl = shadowOf(finishLoading(main)).getLastLoadedUrl();

        // Opens settings, then goes back and settles so the promotions fragment is visible again.
        walk.deepLink("richard://settings");
        main.onBackPressed();
        AppWalk.settle();

        assertTrue(main.getVisibleFragment() instanceof PromotionsFragment);
        WebView page = (WebView) main.getVisibleFragment().getView().findViewById(R.id.webview);
        assertEquals(promotionsUrl, shadowOf(page).getLastLoadedUrl());
    }

    /** The page the fragment loads, finished as the device's web view finishes it. */
    private static WebView finishLoading(RichardActivity main) {
        WebView page = (WebView) main.getVisibleFragment().getView().findViewById(R.id.webview);
        // Robolectric's WebView loads nothing, so the test calls onPageFinished on the app's own
        // client with the last URL, as a device would after loading it.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        AppWalk.settle();
        return page;
    }
}
