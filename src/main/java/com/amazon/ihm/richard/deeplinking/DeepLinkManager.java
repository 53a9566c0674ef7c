package com.amazon.ihm.richard.deeplinking;

import android.content.Intent;
import android.net.Uri;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.menu.Category;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.marketing.PromotionsFragment;
import com.amazon.ihm.richard.menu.CategoriesFragment;
import com.amazon.ihm.richard.menu.MenuCacheManager;
import com.amazon.ihm.richard.menu.MenuFragment;
import com.amazon.ihm.richard.menu.ProductDetailFragment;
import com.amazon.ihm.richard.menu.ProductListFragment;
import com.amazon.ihm.richard.merch.MerchFragment;
import com.amazon.ihm.richard.stores.StoresCacheManager;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.RichardFragmentBase;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single entry point for handling deep links. Web links ('http' and 'https') are opened in the
 * system's default browser, 'amazongo' links are routed to the matching screen of the app.
 *
 * Each link is parsed into a {@link LinkProtocol} of the form
 * scheme://action/destination?query_args
 */
public class DeepLinkManager {

    public static final String QUERY_ARG_REF_MARKER = "refMarker";
    private static final Logger LOGGER = LoggerFactory.getLogger(RichardFragmentBase.class);

    private final MenuCacheManager menuCacheManager;
    private final MetricsFactory metricsFactory;
    private final StoresCacheManager storesCacheManager;

    public DeepLinkManager(MenuCacheManager menuCacheManager,
                           MetricsFactory metricsFactory,
                           StoresCacheManager storesCacheManager) {
        // All three are required; a null argument fails here rather than at the first deep link.
        this.menuCacheManager = Preconditions.checkNotNull(menuCacheManager);
        this.metricsFactory = Preconditions.checkNotNull(metricsFactory);
        this.storesCacheManager = Preconditions.checkNotNull(storesCacheManager);
    }

    /**
     * Appends the refMarker to the provided link protocol URI and returns it as String
     */
    public static String appendRefMarkerToUri(String uriString, String refMarker) {
        // A null or empty marker returns the input unchanged, even when the input is null.
        if (Strings.isNullOrEmpty(refMarker)) {
            return uriString;
        }
        return Uri.parse(uriString).
                   buildUpon().appendQueryParameter(QUERY_ARG_REF_MARKER, refMarker).
                   build().toString();
    }

    /**
     * Validates, decodes and executes action behind the provided link protocol Uri string
     * without a store id.
     */
    public void handleProtocol(RichardActivity richardActivity,
                               String uriString) throws DeepLinkValidationException {
        // Both overloads check the thread, so a caller of either one must be on the main thread.
        StricterMode.expectMainThread();
        handleProtocol(richardActivity, uriString, null);
    }

    /**
     * Validates, decodes and executes action behind the provided link protocol Uri string
     * for the provided store.
     *
     * Supported amazongo destinations:
     *
     * amazongo://nav/subcategories?refId=... and amazongo://nav/productList?refId=... --> Navigate
     * to the listing page of the menu category with the specified refId. Requires a store id.
     *
     * amazongo://nav/productPopout?asin=... --> Show the product detail for the specified ASIN.
     * Requires a store id.
     *
     * amazongo://nav/receiptAd?asin=... --> Open the product for the specified ASIN in MShop or
     * in the system's default browser.
     *
     * amazongo://nav/scheduled?pageId=... --> Load the merch page for the preferred store, or the
     * MenuFragment if there is no preferred store.
     *
     * amazongo://nav/promotions --> Show PromotionsFragment with all coupons for the user.
     *
     * amazongo://nav/promotion?id=... --> Show PromotionsFragment with the specified coupon id.
     *
     * An optional refMarker query arg is passed on to the opened destination.
     *
     * @param richardActivity : Instance of the currently running activity.
     * @param uriString : Marketing sourced Uri link protocol String.
     * @param storeId : Store used by destinations that need one, may be null.
     */
    public void handleProtocol(RichardActivity richardActivity,
                               String uriString,
                               String storeId) throws DeepLinkValidationException {
        StricterMode.expectMainThread();

        // One event per call. It is recorded in the finally block below, so failed links are
        // counted too.
        final MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod",
                "DeepLinkManager");

        // All counters defined that would track success/failure of link protocol deep linking.
        event.addCounter("UnknownProtocol", 0D);
        event.addCounter("UnknownScheme", 0D);
        event.addCounter("UnknownAction", 0D);
        event.addCounter("UnknownDestination", 0D);

        // Null for any Uri that LinkProtocol cannot parse or does not accept.
        final LinkProtocol linkProtocol = LinkProtocol.getLinkProtocol(uriString);

        // throwValidationError always throws, so the switch below never sees a null linkProtocol.
        if (linkProtocol == null) {
            // Since the linkProtocol is unknown, we don't want link protocol to look at
            // intent filters or process the deep link any further.
            throwValidationError("UnknownProtocol", event,
                    new RuntimeException("Protocol for deep linking is null, aborting"));
        }

        try {
            switch (linkProtocol.getScheme()) {
                case HTTP:
                case HTTPS:
                    // Launch web browser
                    LOGGER.debug("Opening Web URL in system's default browser {} ", uriString);
                    // Web links are handed over as the original string, so the scheme's case and
                    // the query string are kept.
                    richardActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uriString)));
                    break;
                case AMAZONGO:
                    handleAmazonGoScheme(richardActivity, storeId, linkProtocol, event);
                    break;
                default:
                    // Not reached in practice, LinkProtocol rejects unknown schemes
                    throwValidationError("UnknownScheme", event, new RuntimeException(
                            String.format("Unrecognized scheme '%s' in deep link protocol",
                                    linkProtocol.getScheme().name())));
                    break;
            }
        } catch (IllegalArgumentException e) {
            throwValidationError("UnknownScheme", event, new RuntimeException(
                    String.format("Unrecognized scheme '%s' in deep link protocol",
                            linkProtocol.getScheme().name())));
        } finally {
            // Runs on success and on every thrown DeepLinkValidationException, so failure counters
            // set to 1 are still recorded.
            metricsFactory.record(event);
        }
    }

    /**
     * This method processes links with the amazongo scheme.
     * The deep links (or link protocols, used interchangeably) must meet the following requirements -
     * * <scheme>   : Must be 'amazongo'
     * * <action>   : Must be 'nav'
     * * <destination> : Must correspond to a current supported destination. If this value is missing or
     *                   unknown, deep linking will fail. See each case for the handling of each supported
     *                   destination type.
     * * <query args>  : Required and/or optional arguments provided as key-value pairs. Some destinations
     *                   may not need query arguments. Each case below specifies the query args
     *                   required for their destination types.
     */
    private void handleAmazonGoScheme(RichardActivity richardActivity,
                                      String storeId,
                                      LinkProtocol linkProtocol,
                                      final MetricEvent event)
                                      throws DeepLinkValidationException {
        // The action is the Uri authority and must match "nav" exactly, including case.
        if (!"nav".equals(linkProtocol.getAction())) {
            throwValidationError("UnknownAction", event, new RuntimeException(
                    String.format("Unrecognized action '%s' in deep link protocol",
                            linkProtocol.getAction())));
        }

        // defining a MissingStoreId counter to track links without a store id
        event.addCounter("MissingStoreId", 0D);

        final String destination = linkProtocol.getDestination();
        if (Strings.isNullOrEmpty(destination)) {
            throwValidationError("UnknownDestination", event, new RuntimeException(
                    "Destination is required for amazongo scheme"));
        }
        final Map<String, String> queryArgs;
        // Read once before the switch so that every destination can pass it on. It is null when
        // the link has no refMarker arg.
        final String refMarker = linkProtocol.getQueryArgs().get(QUERY_ARG_REF_MARKER);
        // Only the first path segment picks the destination, so "productList/x/y" is handled as
        // "productList".
        final String destinationType = destination.split("/")[0];

        switch (destinationType) {
            case "productPopout":
                // Show the product detail for the specified ASIN query arg.
                // amazongo://nav/productPopout?asin=...
                if (Strings.isNullOrEmpty(storeId)) {
                    final String errorMessage = String.format("StoreId is required for " +
                            "amazongo productPopout destination");
                    // Throws, so ProductDetailFragment never gets a null or empty store id.
                    throwValidationError("MissingStoreId", event, new RuntimeException(errorMessage));
                }

                // Only the presence of asin is checked, so "asin=" passes an empty string on.
                queryArgs = linkProtocol.getQueryArgs();
                event.addString("DestinationType", "productPopout");
                ProductDetailFragment detail = ProductDetailFragment.newInstance(storeId,
                        checkAndReturnRequiredQueryArg(queryArgs, "asin",
                                "productPopout", "MissingAsin", event),
                        null, null, null,
                        refMarker);
                // Shown with show() on top of the current screen, rather than replacing it through
                // loadFragment.
                detail.show(richardActivity.getSupportFragmentManager(), null);
                break;
            case "subcategories":
                // Navigate to the listing page of the menu category
                // with the specified refId query arg.
                // amazongo://nav/subcategories?refId=...

                if (Strings.isNullOrEmpty(storeId)) {
                    // Log an error metric and don't deep link further
                    final String errorMessage = String.format("StoreId is required for " +
                            "amazongo subcategories destination");
                    throwValidationError("MissingStoreId", event, new RuntimeException(errorMessage));
                }

                // Can be null when the store has no cache entry. handleListingDestination turns
                // that into a MenuCacheEmpty failure.
                final MenuCacheManager.StoreCategoryCacheEntry subCategoriesMenuCache =
                        menuCacheManager.getProductCategoriesFromCache(storeId);

                // More specific metrics around the subcategories destination.
                event.addString("DestinationType", "subcategories");
                event.addString("MarketplaceID", storeId);
                // Both start at 0 so every listing link reports them. handleListingDestination
                // sets one of them to 1 on failure.
                event.addCounter("MenuCacheEmpty", 0D);
                event.addCounter("MatchingCategoryNotFound", 0D);

                // subcategories and productList differ only in the DestinationType metric. The
                // screen shown depends on whether the matched category has subcategories, not on
                // which of the two was linked.
                handleListingDestination(richardActivity, subCategoriesMenuCache,
                        storeId, linkProtocol, refMarker, event);
                break;
            case "productList":
                // Navigate to the listing page of the menu category
                // with the specified refId query arg.
                // amazongo://nav/productList?refId=...

                if (Strings.isNullOrEmpty(storeId)) {
                    // Log an error metric and don't deep link further
                    final String errorMessage = String.format("StoreId is required for " +
                            "amazongo productList destination");
                    throwValidationError("MissingStoreId", event, new RuntimeException(errorMessage));
                }

                final MenuCacheManager.StoreCategoryCacheEntry productListMenuCache =
                        menuCacheManager.getProductCategoriesFromCache(storeId);

                // More specific metrics around the productList destination.
                event.addString("DestinationType", "productList");
                event.addString("MarketplaceID", storeId);
                event.addCounter("MenuCacheEmpty", 0D);
                event.addCounter("MatchingCategoryNotFound", 0D);

                handleListingDestination(richardActivity, productListMenuCache,
                        storeId, linkProtocol, refMarker, event);
                break;
            case "scheduled":
                // amazongo://nav/scheduled?pageId=...
                queryArgs = linkProtocol.getQueryArgs();
                event.addString("DestinationType", "scheduled");
                // Checked before the store lookup, so a missing pageId fails even when the
                // MenuFragment fallback would not use it.
                String pageId = checkAndReturnRequiredQueryArg(queryArgs, "pageId",
                        "scheduled", "MissingPageId", event);

                // Comes from the stores cache, not from the storeId argument, so this destination
                // works without a store id.
                final String preferredStoreId = storesCacheManager.getPreferredStoreId();
                // if the user doesn't have a preferred store, fall back to the MenuFragment;
                // otherwise load the merch page with a fixed marketplace and cluster
                richardActivity.loadFragment(Strings.isNullOrEmpty(preferredStoreId)
                        ? MenuFragment.newInstance(null, refMarker)
                        : MerchFragment.newInstance(preferredStoreId,
                                "A34V4G3MQW03R4",
                                "BROWSE",
                                pageId,
                                MerchFragment.ALL_SLOTS,
                                refMarker));
                break;
            case "promotions":
                // amazongo://nav/promotions
                // Shows PromotionsFragment with all coupons for the user.
                event.addString("DestinationType", "promotions");
                // Takes no query args. Any that are given are ignored apart from refMarker, which
                // is also not passed on here.
                richardActivity.loadFragment(PromotionsFragment.newInstance());
                break;
            case "promotion":
                // amazongo://nav/promotion?id=...
                // Shows PromotionsFragment with the coupon id for the user.
                queryArgs = linkProtocol.getQueryArgs();
                event.addString("DestinationType", "promotion");
                // The coupon id is required. "id=" passes an empty id to PromotionsFragment.
                String couponId = checkAndReturnRequiredQueryArg(queryArgs, "id",
                        "promotion", "MissingId", event);
                richardActivity.loadFragment(PromotionsFragment.newInstance(couponId));
                break;
            case "receiptAd":
                // amazongo://nav/receiptAd?asin=...
                final String receiptAdErrorMessage = String.format("Unrecognized " +
                        "destination '%s' in deep link protocol", destinationType);

                // A missing asin throws here with MissingAsin before anything is opened.
                queryArgs = linkProtocol.getQueryArgs();
                event.addString("DestinationType", "receiptAd");
                // Returns false only when neither MShop nor a browser can handle the link.
                if (openReceiptAdInMShopOrBrowser(richardActivity, event,
                        checkAndReturnRequiredQueryArg(queryArgs, "asin",
                                "receiptAd", "MissingAsin", event), refMarker)) {
                    break;
                }
                // if the code reaches here, it implies that the deep link processing failed
                // and the error needs to be tracked
                throwValidationError("UnknownDestination", event,
                                     new RuntimeException(receiptAdErrorMessage));
                break;
            default:
                // Also reached for any unrecognized first path segment, such as a misspelled
                // destination.
                final String errorMessage = String
                        .format("Unrecognized destination '%s' in deep link protocol",
                                destinationType);
                throwValidationError("UnknownDestination", event,
                                     new RuntimeException(errorMessage));
        }
    }

    /**
     * This method processes links with either productList or subcategories within amazongo scheme
     */
    private void handleListingDestination(final RichardActivity richardActivity,
                                          final MenuCacheManager.StoreCategoryCacheEntry menuCache,
                                          String currentMarketplace,
                                          LinkProtocol linkProtocol,
                                          String refMarker,
                                          final MetricEvent event)
                                          throws DeepLinkValidationException {
        StricterMode.expectMainThread();
        // throwValidationError throws, so the lookup below never gets a null cache entry.
        if (menuCache == null) {
            final String errorMessage = String.format("No menu cache entry found for store '%s'",
                    currentMarketplace);
            throwValidationError("MenuCacheEmpty", event, new CategoryNotFoundException(errorMessage));
        }

        // Null both when refId is missing (MissingRefId is then 1) and when no category matches.
        // Both cases also count as MatchingCategoryNotFound.
        final Category category = getCategoryForQueryArgs(linkProtocol.getQueryArgs(),
                menuCache, event);

        if (category == null) {
            final String errorMessage = String.format("Unable to find category with protocol '%s'" +
                    " in store '%s'", linkProtocol.toString(), currentMarketplace);
            throwValidationError("MatchingCategoryNotFound", event, new CategoryNotFoundException(errorMessage));
        }

        // categories might have subcategories
        final List<Category> subCategories = category.getSubCategories();
        // A null or empty list is treated as a leaf category and opens the product list.
        final boolean subCategoriesPresent = subCategories != null && !subCategories.isEmpty();

        // Important metric to track if links with containing listing types had subcategories
        event.addCounter("ContainsSubCategories", subCategoriesPresent ? 1D : 0D);

        // Both fragments get the cache entry's version along with the category id. The product
        // list also gets the raw refId from the link and the category title.
        richardActivity.loadFragment(subCategoriesPresent
                ? CategoriesFragment
                    .newInstance(currentMarketplace,
                                 menuCache.getVersion(),
                                 category.getId(),
                                 // Show the subcategories of the current category as a list
                                 CategoriesFragment.Style.LIST,
                                 refMarker)
                : ProductListFragment
                    .newInstance(currentMarketplace,
                                 menuCache.getVersion(),
                                 category.getId(),
                                 linkProtocol.getQueryArgs().get("refId"),
                                 category.getTitle(),
                                 refMarker));
    }

    /**
     * Always throws. Callers rely on this to stop processing the branch that called it. The given
     * exception becomes the cause.
     */
    private void throwValidationError(final String counterName,
                                      final MetricEvent event,
                                      final Exception e)
            throws DeepLinkValidationException {
        event.addCounter(counterName, 1D);
        throw new DeepLinkValidationException(e);
    }

    private Category getCategoryForQueryArgs(Map<String, String> queryArgs,
                                             MenuCacheManager.StoreCategoryCacheEntry cacheEntry,
                                             MetricEvent event) {
        // Reset to 0 on each lookup, so a link that has refId reports it as present.
        event.addCounter("MissingRefId", 0D);

        if (!queryArgs.containsKey("refId")) {
            LOGGER.error("Missing required query arg '{}' for destination '{}'",
                    "refId", "subcategories");
            event.addCounter("MissingRefId", 1D);
            return null;
        }

        final String refId = queryArgs.get("refId");

        // The search starts from the root categories of this store's cache entry.
        return menuCacheManager.getCategoryForRefId(refId, cacheEntry.getRootCategories());
    }

    /**
     * Only checks that the key exists. A present key with an empty value returns "".
     */
    private String checkAndReturnRequiredQueryArg(Map<String, String> queryArgs,
                                                  String argKey,
                                                  String destination,
                                                  String metricString,
                                                  MetricEvent event)
                                                  throws DeepLinkValidationException {
        // Set to 0 first, so a successful lookup still reports the counter.
        event.addCounter(metricString, 0D);
        if (!queryArgs.containsKey(argKey)) {
            String error = String.format("Missing required query arg '%s' for destination '%s'",
                    argKey, destination);
            throwValidationError(metricString, event, new RuntimeException(error));
        }
        return queryArgs.get(argKey);
    }

    private boolean openReceiptAdInMShopOrBrowser(RichardActivity richardActivity,
                                                  MetricEvent event,
                                                  String asin,
                                                  String refMarker) {
        String appLinkUri = "com.amazon.mobile.shopping://amazon.com/products/" + asin;
        if (!Strings.isNullOrEmpty(refMarker)) {
            appLinkUri += "/ref=" + refMarker;
        }

        // Launch MShop
        LOGGER.debug("Opening App Link URL in MShop {} ", appLinkUri);
        Intent mShopIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLinkUri));

        // Opens MShop in its own task rather than on top of this app's back stack.
        mShopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity throws ActivityNotFoundException when no activity matches, so the intent
        // is checked first and the browser is the fallback.
        if (AndroidUtils.canHandleIntent(richardActivity.getPackageManager(), mShopIntent)) {
            richardActivity.startActivity(mShopIntent);
            event.addCounter("MShopURL", 1D);
            return true;
        }

        // MShop is not available on device, open the link in system's default browser
        return openReceiptAdInBrowser(richardActivity, event, asin, refMarker);
    }

    private boolean openReceiptAdInBrowser(RichardActivity richardActivity,
                                           MetricEvent event,
                                           String asin,
                                           String refMarker) {
        String webUri = "https://www.amazon.com/dp/" + asin;
        if (!Strings.isNullOrEmpty(refMarker)) {
            webUri += "/ref=" + refMarker;
        }

        // Open Receipt Ad in System's Default Browser.
        LOGGER.debug("Opening App Link URL in system's default browser {} ", webUri);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
        if (AndroidUtils.canHandleIntent(richardActivity.getPackageManager(), browserIntent)) {
            richardActivity.startActivity(browserIntent);
            event.addCounter("BrowserURL", 1D);
            return true;
        }

        // The caller then counts UnknownDestination and throws.
        return false;
    }
}
