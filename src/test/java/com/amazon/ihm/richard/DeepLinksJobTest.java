/*
 * Sends deep-link intents into a running main activity through AppWalk.deepLink. Afterwards it
 * checks the fragment on top, or, for web links, the view intent that was started. link wraps a
 * URI as an ACTION_VIEW intent. nav wraps the marketing navigation data and puts the real target
 * in its "uri" extra. Each table of intent and expected result runs on one activity, so each link
 * starts from wherever the previous one left it. Links that need a store go straight to
 * DeepLinkManager.handleProtocol once the category cache is loaded. Links routed through the
 * splash screen are followed with awaitStarted.
 */
package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.amazon.ihm.richard.AppWalk.lastStartedView;
import static com.amazon.ihm.richard.AppWalk.metricLogged;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.customerservice.ContactUsFragment;
import com.amazon.ihm.richard.deeplinking.DeepLinkManager;
import com.amazon.ihm.richard.key.KeyFragment;
import com.amazon.ihm.richard.marketing.MarketingNavMessageHandler;
import com.amazon.ihm.richard.marketing.PromotionsFragment;
import com.amazon.ihm.richard.menu.CategoriesFragment;
import com.amazon.ihm.richard.menu.MenuCacheManager;
import com.amazon.ihm.richard.menu.MenuFragment;
import com.amazon.ihm.richard.menu.ProductDetailFragment;
import com.amazon.ihm.richard.menu.ProductListFragment;
import com.amazon.ihm.richard.merch.MerchFragment;
import com.amazon.ihm.richard.pasttrips.TripDetailFragment;
import com.amazon.ihm.richard.pasttrips.TripSummariesFragment;
import com.amazon.ihm.richard.payments.PayBalanceFragmentV2;
import com.amazon.ihm.richard.payments.PaymentPreferenceFragment;
import com.amazon.ihm.richard.settings.NotificationSettingsFragment;
import com.amazon.ihm.richard.settings.SettingsFragment;
import com.amazon.ihm.richard.versionmanager.UpdateActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Deep links: each link RichardActivity.handleIntent and DeepLinkManager accept opens its
 * screen in the main activity as the app continues it; an unknown link leaves the screen as it was.
 */
public class DeepLinksJobTest extends StandInTestBase {
    /** "<marketing scheme>://nav/", from the code's own constant. */
    private static final String MARKETING_NAV = MarketingNavMessageHandler.INTENT_DATA_NAV_PRODUCT_LIST
            .substring(0, MarketingNavMessageHandler.INTENT_DATA_NAV_PRODUCT_LIST.lastIndexOf('/') + 1);

    @Test
    public void eachLinkOpensItsScreen() throws Exception {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        final Object[][] links = {
                {link("richard://trips"), TripSummariesFragment.class},
                {link("richard://settings"), SettingsFragment.class},
                {link("richard://settings/payments/preference"), PaymentPreferenceFragment.class},
                {link("richard://settings/payments/failures"), PayBalanceFragmentV2.class},
                {link("richard://settings/contactus"), ContactUsFragment.class},
                {link(RichardActivity.INTENT_DATA_NOTIFICATION_SETTINGS), NotificationSettingsFragment.class},
                {link("richard://key"), KeyFragment.class},
                {link("richard://exit"), TripSummariesFragment.class},
                {link("richard://cilo").putExtra("storeId", "store-1").putExtra("sessionId", "session-alex-1")
                        .putExtra("purchaseId", "purchase-alex-1"), TripDetailFragment.class},
                {link(MarketingNavMessageHandler.INTENT_DATA_NAV_PRODUCT_LIST).putExtra("storeId", "store-1")
                        .putExtra("categoryId", "1010").putExtra("categoryTitle", "Pastries"), ProductListFragment.class},
                {link(MarketingNavMessageHandler.INTENT_DATA_NAV_SUBCATEGORIES).putExtra("storeId", "store-1")
                        .putExtra("categoryId", "1000"), CategoriesFragment.class},
                {nav(MARKETING_NAV + "promotions"), PromotionsFragment.class},
                {nav(MARKETING_NAV + "promotion?id=promo-pastry"), PromotionsFragment.class},
                // With no preferred store the merch page falls back to the menu.
                {nav(MARKETING_NAV + "scheduled?pageId=app-home"), MenuFragment.class},
        };
        // Rows run in order on one activity. The failure message names the data string and extras
        // of the row that failed.
        for (Object[] row : links) {
            walk.deepLink((Intent) row[0]);
            assertEquals(((Intent) row[0]).getDataString() + " " + ((Intent) row[0]).getExtras(), row[1],
                    main.getVisibleFragment().getClass());
        }
        // A preferred store is set, so the same scheduled link that fell back to the menu now has
        // to open the merch page.
        RichardApplication application = RichardApplication.fromContext(main);
        application.getStoresCacheManager().setPreferredStoreId("store-1");
        walk.deepLink(nav(MARKETING_NAV + "scheduled?pageId=app-home"));
        assertEquals(MerchFragment.class, main.getVisibleFragment().getClass());

        // The forms that need a store, as the merch page and the receipt hand them to DeepLinkManager.
        final DeepLinkManager deepLinkManager = application.getDeepLinkManager();
        // Loads store-1's categories into the menu cache before the store-bound links are handled.
        // Success and cancel are ignored, and an error fails the test through AssertionError.
        application.getMenuCacheManager().getProductCategories("store-1", null,
                new CancellableCallback<MenuCacheManager.StoreCategoryCacheEntry>() {
                    @Override
                    public void onSuccess(MenuCacheManager.StoreCategoryCacheEntry entry) {
                    }

                    @Override
                    public void onException(Exception e) {
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        AppWalk.settle();
        // The refIds match the extras above: 1000 opens subcategories and 1010 the Pastries list.
        // Here they arrive in the URI, with the store passed as a separate argument.
        deepLinkManager.handleProtocol(main, MARKETING_NAV + "subcategories?refId=1000", "store-1");
        AppWalk.settle();
        assertEquals(CategoriesFragment.class, main.getVisibleFragment().getClass());
        deepLinkManager.handleProtocol(main, MARKETING_NAV + "productList?refId=1010", "store-1");
        AppWalk.settle();
        assertEquals(ProductListFragment.class, main.getVisibleFragment().getClass());
        // The pop-out is looked for among all fragments in the manager, not only the visible one.
        deepLinkManager.handleProtocol(main, MARKETING_NAV + "productPopout?asin=B0ST000001", "store-1");
        AppWalk.settle();
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof ProductDetailFragment));

        // Web links and receipt ads go to the device's browser.
        installBrowser();
        walk.deepLink(nav("https://www.example.com/deals?x=1"));
        // lastStartedView gives the view intent the activity started. The web URI must reach it
        // unchanged, query included.
        assertEquals(Uri.parse("https://www.example.com/deals?x=1"), lastStartedView(main).getData());
        walk.deepLink(nav("http://www.example.com/"));
        // Plain http is handed to the browser as well, and keeps its scheme.
        assertEquals("http", lastStartedView(main).getData().getScheme());
        // A receiptAd link carries no web address itself. It is turned into an https URL whose
        // path contains the ASIN.
        walk.deepLink(nav(MARKETING_NAV + "receiptAd?asin=B0ST000001"));
        Intent receiptAd = lastStartedView(main);
        assertEquals("https", receiptAd.getData().getScheme());
        assertTrue(receiptAd.getDataString(), receiptAd.getData().getPath().contains("B0ST000001"));
    }

    @Test
    public void anUnknownOrInvalidLinkLeavesTheScreenAsItWasAndIsCounted() {
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();
        // Settings is opened first, so every failing link below must leave Settings on top and
        // start no view intent.
        walk.deepLink(link("richard://settings"));
        ShadowLog.clear();
        // The second column names the DeepLinkManager metric expected. An empty string means only
        // the activity's counter is checked, and null means no metric is checked at all.
        final Object[][] links = {
                {link("richard://nowhere"), null},
                {link("richard://settings/"), null},
                {nav(MARKETING_NAV + "nowhere"), "UnknownDestination"},
                {nav(MARKETING_NAV + "promotion"), "MissingId"},
                {nav(MARKETING_NAV + "productList?refId=1010"), "MissingStoreId"},
                // Not parsed at all: only the activity's counter records it.
                {nav("ftp://nav/productList"), ""},
                {nav(MARKETING_NAV.replace("nav", "open") + "promotions"), "UnknownAction"},
        };
        for (Object[] row : links) {
            walk.deepLink((Intent) row[0]);
            assertEquals(SettingsFragment.class, main.getVisibleFragment().getClass());
            assertNull(lastStartedView(main));
            if (row[1] != null) {
                // For an empty name only FailedToHandleNotification is required. Otherwise the
                // named DeepLinkManager metric must also be logged with value 1.0.
                assertTrue(row[1].toString(), row[1].equals("") || metricLogged("DeepLinkManager", row[1] + "=1.0"));
                assertTrue(metricLogged("SystemNotification", "FailedToHandleNotification=1.0"));
            }
            // The log is cleared after each row, so one row's metrics cannot satisfy the next
            // row's checks.
            ShadowLog.clear();
        }
    }

    @Test
    public void aTappedNotificationsLinkGoesThroughTheSplashScreen() {
        skipTutorial();
        AppWalk walk = new AppWalk();
        RichardActivity main = walk.openMain();

        // As MarketingNavMessageHandler builds a tapped notification's intent.
        walk.open(SplashActivity.class, nav(MARKETING_NAV + "promotions")
                .setClass(main, SplashActivity.class).addCategory("com.amazon.ihm.richard.NOTIFICATIONS"));
        // The splash screen must forward the link to the main activity.
        Intent forwarded = awaitStarted(RichardActivity.class);
        // The forwarded intent keeps the generic nav data and carries the original target in its
        // "uri" extra.
        assertEquals(MarketingNavMessageHandler.INTENT_DATA_NAV, forwarded.getDataString());
        assertEquals(MARKETING_NAV + "promotions", forwarded.getStringExtra("uri"));
        walk.returnToPrevious(); // the splash screen has finished: the main activity is back, and gets the link
        // The forwarded intent is then delivered to the main activity as a deep link and opens
        // promotions.
        walk.deepLink(forwarded);
        assertEquals(PromotionsFragment.class, main.getVisibleFragment().getClass());

        // The update link also passes through the splash screen, but it ends at UpdateActivity.
        walk.open(SplashActivity.class, link(UpdateActivity.INTENT_DATA).setClass(main, SplashActivity.class));
        awaitStarted(UpdateActivity.class);
    }

    /** The next activity of that class the app starts, dismissing the Play services notice on the way. */
    private static Intent awaitStarted(Class<?> activity) {
        // Up to 20 rounds. Each round cancels a shown dialog first, then reads the next started
        // intent and skips any that has no component or names another class.
        for (int i = 0; i < 20; i++) {
            if (AppWalk.shownDialog() != null) {
                AppWalk.shownDialog().cancel();
            }
            Intent started = AppWalk.awaitStarted();
            if (started != null && started.getComponent() != null
                    && activity.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        // Reached only after 20 rounds without the wanted activity.
        throw new AssertionError(activity.getSimpleName() + " did not start");
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static Intent nav(String uri) {
        // The outer data is always the generic nav URI, and the real destination travels in the
        // "uri" extra.
        return link(MarketingNavMessageHandler.INTENT_DATA_NAV).putExtra("uri", uri);
    }
}
