package com.amazon.ihm.richard.menu;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.LongSparseArray;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetProductCategoriesOutput;
import com.amazon.ihm.fence.GetProductDetailsOutput;
import com.amazon.ihm.fence.GetProductListingOutput;
import com.amazon.ihm.fence.RetryableException;
import com.amazon.ihm.fence.menu.Category;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.stores.StoresCacheManager;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.ObjectMappers;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles caching of product data.
 */
public class MenuCacheManager {

    /**
     * Key of the synthetic root built by createRootCategory, so
     * categoryIndex.get(ROOT_CATEGORY_ID) returns a category that wraps all root categories.
     * Server category IDs must not be -1, or the BFS in buildCategoryMap overwrites this entry.
     */
    public static final long ROOT_CATEGORY_ID = -1;

    private static final Logger LOGGER = LoggerFactory.getLogger(MenuCacheManager.class);

    private final Context context;
    private final FenceClient fenceClient;
    private final TaskScheduler taskScheduler;
    private final MetricsFactory metricsFactory;
    private final DebugSettingsPreferences debugSettingsPreferences;
    private final FeatureManager featureManager;
    private final StoresCacheManager storesCacheManager;

    /**
     * This cache never gets refreshed. Instead, new values are added. If values expire, they are removed.
     */
    private Supplier<Cache<String, StoreCategoryCacheEntry>> productCategoriesCacheSupplier;
    private Map<String, List<CancellableCallback<StoreCategoryCacheEntry>>> pendingProductCategoriesCallback;
    // Map of pending <versioned cache key, pending task>
    private Map<String, PrefetchProductCategoriesTask> pendingProductCategoriesTasks;

    /**
     * This cache temporarily remembers the previous version cache of the current store.
     * Mapping from store ID to map<version -> category cache entry>
     */
    private String preferredStoreId;
    private Map<String, StoreCategoryCacheEntry> preferredStoreOldVersionCache;

    /**
     * For the sign out scenario. Can be used to tie async responses to asynchronous callbacks.
     *
     * By default, this is a random UUID that changes every time the cache is cleared (== when user signs out). When
     * asynchronously fetching new data from the server, we include the current scope value and only trust the response
     * if the current scope still matches the request's scope. This guards us against re-populating the cache with old
     * data after a "Clear Cache" or "Sign Out" action.
     *
     * Needed since invalidation is only enforced to happen on the main thread, so there might be an action
     * in flight up until a sign out event... but then any resulting responses must be ignored.
     * Note that cancelling the TaskSchedule action isn't good enough since it will drop requests only
     * if not yet started.
     */
    private String cacheScope;

    /**
     * The scope is set before anything else, and the bus is registered last, so no event handler
     * runs before every field is assigned.
     */
    public MenuCacheManager(Context context, FenceClient fenceClient, EventBus bus,
            TaskScheduler taskScheduler, MetricsFactory metricsFactory, DebugSettingsPreferences debugSettingsPreferences,
            FeatureManager featureManager, StoresCacheManager storesCacheManager) {
        this.cacheScope = UUID.randomUUID().toString();

        this.context = context;
        this.fenceClient = fenceClient;
        this.taskScheduler = taskScheduler;
        this.metricsFactory = metricsFactory;
        this.debugSettingsPreferences = debugSettingsPreferences;
        this.featureManager = featureManager;
        this.storesCacheManager = storesCacheManager;

        // Minimize impact on start up time.
        this.productCategoriesCacheSupplier = Suppliers.memoize(new Supplier<Cache<String, StoreCategoryCacheEntry>>() {
            @Override
            public Cache<String, StoreCategoryCacheEntry> get() {
                return CacheBuilder.newBuilder()
                        .expireAfterWrite(FeatureHelper.getMenuClientCacheLifetime(featureManager), TimeUnit.MILLISECONDS)
                        .build();
            }
        });

        // Keyed by getVersionedCacheKey. Entries are added and removed only on the main thread,
        // and the LinkedList values are not synchronized.
        this.pendingProductCategoriesCallback = new ConcurrentHashMap<String, List<CancellableCallback<StoreCategoryCacheEntry>>>();
        this.pendingProductCategoriesTasks = new ConcurrentHashMap<>();

        bus.register(this);
    }

    /**
     * Only the scope is reset here, so cached entries survive backgrounding. Responses already in
     * flight are dropped when they arrive.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackgroundEvent(Events.BackgroundEvent e) {
        StricterMode.expectMainThread();

        LOGGER.debug("Clearing product rootCategories cache due to background event.");
        resetCacheScope();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutEvent(Events.SignOutEvent e) {
        StricterMode.expectMainThread();
        LOGGER.debug("Clearing product rootCategories due to sign out event.");
        resetCacheScope();
        clearProductCategoriesCache();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthenticatedForegroundEvent(Events.AuthenticatedForegroundEvent e) {
        StricterMode.expectMainThread();

        LOGGER.debug("Fetching product rootCategories due to authenticated app foreground.");
        // Make sure we don't keep offering stale cache.
        ensureCacheFreshness(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInEvent(Events.SignInEvent e) {
        StricterMode.expectMainThread();

        LOGGER.debug("Fetching product rootCategories due to sign in event.");
        ensureCacheFreshness(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreferredStoreChangedEvent(Events.PreferredStoreChangedEvent e) {
        StricterMode.expectMainThread();

        LOGGER.debug("Fetching product rootCategories due to store change event: {}", e.getStoreId());
        ensureCacheFreshness(true);

    }

    /**
     * Retrieves product categories for a given store.
     * @param storeId The store ID. Must not be null.
     * @param version Optional version. If not given or empty, latest version will be used.
     * @param callback The callback.
     */
    public void getProductCategories(final String storeId, final String version,
                                     final CancellableCallback<StoreCategoryCacheEntry> callback) {
        StricterMode.expectMainThread();

        MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod", "MenuCacheManager");
        event.addString("MarketplaceID", storeId);
        // A null version is reported as "latest", matching getVersionedCacheKey. Every counter
        // starts at 0 so each recorded event carries all keys. The finally block records the event
        // on every return path.
        event.addString("MenuVersion", version == null ? "latest" : version);
        event.addCounter("Cached", 0);
        event.addCounter("InFlight", 0);
        event.addCounter("OldVersionHit", 0);
        event.addCounter("FetchLatestVersion", 0);
        try {
            // If asking for a specific old version, first look into the old version cache.
            if (preferredStoreOldVersionCache != null && storeId.equals(preferredStoreId)
                    && !Strings.isNullOrEmpty(version)) {
                StoreCategoryCacheEntry oldVersionCacheEntry = preferredStoreOldVersionCache.get(version);
                if (oldVersionCacheEntry != null) {
                    LOGGER.debug("Returning category cache version {} for store {} from the old version cache.",
                            oldVersionCacheEntry.getVersion(), storeId);
                    callback.onSuccess(oldVersionCacheEntry);
                    event.addCounter("OldVersionHit", 1);
                    return;
                }
            }

            // We don't care about the version now since we'll need to do a check anyway, for certain only latest.
            StoreCategoryCacheEntry cached = getProductCategoriesCache().getIfPresent(storeId);
            // Always use what we have, and rely on check threads to update pro-actively.
            if (cached != null) {
                LOGGER.info("Returning categories for store {} from cache.", storeId);
                event.addCounter("Cached", 1);
                callback.onSuccess(cached);
                return;
            }
            // Check if we're fetching a menu for this store and version already.
            if (pendingProductCategoriesCallback.containsKey(getVersionedCacheKey(storeId, version))) {
                // The in-flight response will trigger the callback.
                event.addCounter("InFlight", 1);
                if (callback != null) {
                    registerProductCategoriesCallback(storeId, version, callback);
                }
            } else {
                // Fetch the latest version for this store.
                event.addCounter("FetchLatestVersion", 1);
                LOGGER.info("Requesting latest version of categories for store '{}'", storeId);
                // Always requests the latest version (key "<storeId>_latest"), whatever version
                // was asked for.
                fetchProductCategories(storeId, null, callback);
            }
        } finally {
            metricsFactory.record(event);
        }
    }

    /**
     * Synchronously retrieve product categories from cache, or null if not found.
     *
     * @param storeId token assigned to the store. Must not be null.
     */
    public StoreCategoryCacheEntry getProductCategoriesFromCache(final String storeId) {

        StoreCategoryCacheEntry cached = getProductCategoriesCache().getIfPresent(storeId);

        LOGGER.info("Returning categories for store {} from cache.", storeId);

        return cached;
    }

    public void getProductListing(String storeId, final String refId, final Long rootCategoryId, final int limit,
                                  final CancellableCallback<GetProductListingOutput> callback) {
        // A null offset is passed through.
        getProductListing(storeId, refId, rootCategoryId, limit, null, callback);
    }

    /**
     * Retrieves a list of product details for a given root category and store.
     *
     * @param storeId ID of Store for which the product details are to be fetched
     * @param refId warehouse ID of warehouse for which the product details are to be fetched
     * @param rootCategoryId ID of root category of products for which details are to be fetched
     * @param limit maximum number of results that can be returned
     * @param callback call back function to invoke on complete
     */
    public void getProductListing(String storeId,
                                  final String refId,
                                  final Long rootCategoryId,
                                  final int limit,
                                  final Integer offset,
                                  final CancellableCallback<GetProductListingOutput> callback) {
        StricterMode.expectMainThread();

        FetchProductListingTask task = new FetchProductListingTask(fenceClient, storeId, refId, rootCategoryId, limit, callback);

        taskScheduler.schedule(task);
    }

    /**
     * Retrieve the details for a specific product
     */
    public void getProductDetails(final String storeId, final String productId, final CancellableCallback<GetProductDetailsOutput> callback) {
        StricterMode.expectMainThread();

        FetchProductDetailsTask task = new FetchProductDetailsTask(fenceClient, storeId, productId, callback);

        taskScheduler.schedule(task);
    }

    /**
     * Looks up a category with the given ID.
     * @param storeId          The store ID. This needs be imported from the caller since for new stores, the caching
     *                         manager may not know it yet.
     * @param menuVersion      Optional version. Same restrictions as for {@link #getProductCategories}.
     * @param categoryId       The category ID to look up.
     */
    public void getProductCategory(final String storeId,
                                   final String menuVersion,
                                   final long categoryId,
                                   final CancellableCallback<Category> callback) {
        StricterMode.expectMainThread();

        StoreCategoryCacheEntry cache = getProductCategoriesCache().getIfPresent(storeId);
        if (cache != null) {
            // LongSparseArray.get returns null for an unknown ID, so the callback may receive
            // null.
            callback.onSuccess(cache.getCategoryIndex().get(categoryId));
        } else {
            // If we're not cached yet, we need to fetch the whole thing and deliver the requested part.
            getProductCategories(storeId, menuVersion, new CancellableCallback<StoreCategoryCacheEntry>() {
                @Override
                public void onCancel() {
                    callback.onCancel();
                }

                @Override
                public void onSuccess(StoreCategoryCacheEntry result) {
                    callback.onSuccess(result.getCategoryIndex().get(categoryId));
                }

                @Override
                public void onException(Exception e) {
                    callback.onException(e);
                }
            });
        }
    }

    /**
     * Searches the category tree for a category with the given refId.
     *
     * @param refId ID of the category.
     * @param rootCategories The root categories.
     * @return The matching category, or null if it is not found.
     */
    public Category getCategoryForRefId(final String refId, final List<Category> rootCategories) {
        // Depth-first pre-order search, where the first match wins. refId must not be null.
        if (rootCategories == null) {
            return null;
        }
        for (Category categoryToTest : rootCategories) {
            if (refId.equals(categoryToTest.getRefId())) {
                return categoryToTest;
            }
            Category subResult = getCategoryForRefId(refId, categoryToTest.getSubCategories());
            if (subResult != null) {
                return subResult;
            }
        }
        // Not found in the entire tree.
        return null;
    }

    private static Category createRootCategory(Context context, List<Category> rootCategories) {
        final String templateId = "lot";
        String discoverString = context.getString(R.string.menu_label_discover);
        // Synthetic root using template "lot". Its child count is rootCategories.size(), so
        // rootCategories must not be null.
        return new Category(ROOT_CATEGORY_ID, templateId, null, discoverString, null, null, null, null, null,
                rootCategories, rootCategories.size());
    }

    /**
     * Makes sure that the cache is fresh.
     * @param forceFetchLatestVersion If true, will always fetch, else only if the cache is empty or expired.
     */
    private void ensureCacheFreshness(boolean forceFetchLatestVersion) {
        StricterMode.expectMainThread();
        final String storeId = storesCacheManager.getPreferredStoreId();
        if (storeId == null) {
            // No store selected, this is a no-op.
            LOGGER.info("No store selected. Not refreshing cache");
            return;
        }

        MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod", "MenuCacheManager");
        try {
            event.addCounter("CacheCheckService", 0);

            // All callers shown here pass true, so the empty and expired checks apply only when
            // false is passed.
            final boolean shouldFetchLatestVersion =
                forceFetchLatestVersion || isCacheEmpty(storeId) || isCacheExpired(storeId);
            if (!shouldFetchLatestVersion) {
                return;
            }

            // The version to request is either the current cached menu version, or latest if no menu is cached yet.
            final StoreCategoryCacheEntry preferredStoreCached = getProductCategoriesCache().getIfPresent(storeId);
            // If not present, this yields "latest".
            String versionToRequest = preferredStoreCached == null ? null : preferredStoreCached.getVersion();
            event.addCounter("CacheCheckService", 1);
            // With a null callback the result only refreshes the cache. Callers waiting under the
            // same key are still notified on completion.
            fetchProductCategories(storeId, versionToRequest, null);
        } finally {
            metricsFactory.record(event);
        }
    }

    private boolean isCacheEmpty(String preferredStoreId) {
        return getProductCategoriesCache().getIfPresent(preferredStoreId) == null;
    }

    private boolean isCacheExpired(String preferredStoreId) {
        StoreCategoryCacheEntry preferredStoreCached = getProductCategoriesCache().getIfPresent(preferredStoreId);
        // Checks the entry's own elapsedRealtime expiry, which is separate from Guava's
        // expireAfterWrite.
        return preferredStoreCached == null || preferredStoreCached.isExpired();
    }

    private void fetchProductCategories(final String storeId, final String version,
                                        final CancellableCallback<StoreCategoryCacheEntry> productCategoriesCallback) {
        StricterMode.expectMainThread();
        if (productCategoriesCallback != null) {
            // The callback is registered before the duplicate check, so a caller that joins a
            // fetch already in progress is served by that fetch's completion.
            registerProductCategoriesCallback(storeId, version, productCategoriesCallback);
        }
        // At most one task per store and version key. For example, "A1_latest" and "A1_7" can run
        // side by side.
        if (getPendingCategoriesTask(storeId, version) != null) {
            LOGGER.debug("Fetch already in progress for store {}", storeId);
            return;
        }

        CancellableCallback<GetProductCategoriesOutput> backgroundFetchCallback = new CancellableCallback<GetProductCategoriesOutput>() {
            // Captured when the callback is created, that is, when the fetch starts. onSuccess and
            // onException compare it with the live cacheScope.
            private final String requestCacheScope =  cacheScope;

            @Override
            public void onSuccess(final GetProductCategoriesOutput result) {
                LOGGER.debug("Got product category tree response for store {}.", storeId);
                MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod", "MenuCacheManager");
                try {
                    // Make sure the session didn't end in the mean time.
                    event.addCounter("RequestScopeMismatch", 0);
                    // After a sign out or background event the scope differs. The response is
                    // dropped and the waiting callbacks stay registered.
                    if (requestCacheScope == null || !requestCacheScope.equals(cacheScope)) {
                        // Must not update the cache now, since the scope changed.
                        LOGGER.debug("Dropping product rootCategories cache response for store {} since request scope {} doesn't match cache scope {}",
                                storeId, requestCacheScope, cacheScope);
                        event.addCounter("RequestScopeMismatch", 1);
                        return;
                    }

                    // The null check must come before building an entry, because
                    // createRootCategory and buildCategoryMap require a non-null list.
                    if (result.getCategories() == null) {
                        // No categories means the cached version is still current.
                        // So we're done, but don't replace the cache.
                        LOGGER.debug("Cache is up to date. Leaving cache intact.");
                        // Waiting callbacks for this key are completed and the key is
                        // deregistered in this branch.
                            final StoreCategoryCacheEntry cacheEntry = getProductCategoriesCache().getIfPresent(storeId);
                            event.addCounter("MissingCacheData", cacheEntry == null ? 1 : 0);
                            if (cacheEntry == null) {
                                AndroidUtils.dCheck(LOGGER, "Got no categories back, but cache also empty for store {}", storeId);
                                // This is probably a wrong client code path or service side issue.
                                onProductCategoriesTaskCompleted(storeId, version, new CallbackHandler() {
                                    @Override
                                    public void executeCallback(CancellableCallback<StoreCategoryCacheEntry> callback) {
                                        callback.onException(new RetryableException(
                                                "Category tree response empty and cache empty for store " + storeId));
                                    }
                                });
                            }
                            else {
                                onProductCategoriesTaskCompleted(storeId, version, new CallbackHandler() {
                                    @Override
                                    public void executeCallback(CancellableCallback<StoreCategoryCacheEntry> callback) {
                                        callback.onSuccess(cacheEntry);
                                    }
                                });
                            }
                        return;
                    }

                    // Considering that the latest version might have changed.
                    final boolean newVersionAvailable = Boolean.TRUE.equals(result.isNewVersionAvailable());
                    event.addCounter("NewVersionRequested", newVersionAvailable ? 1 : 0);
                    // Fetches under the "latest" key, which has its own task and callbacks. The
                    // response for the requested version is still cached and delivered below.
                    if (newVersionAvailable){
                        // --> The current menu version is not the latest. Fetch & allow it to be cached once it's back.
                        fetchProductCategories(storeId, null, null);
                        // But keep going -- we still know that the current menu is valid.
                    }

                    // The cache is read after the possible new fetch. That fetch only schedules a
                    // task, so the entry here is unchanged.
                    final StoreCategoryCacheEntry cached = getProductCategoriesCache().getIfPresent(storeId);
                    event.addCounter("RenewCache", 0);
                    event.addCounter("CacheOldVersion", 0);
                    if (cached != null) {
                        // An entry with a null version can never be compared, so it is replaced by
                        // the response.
                        if (cached.getVersion() == null) {
                            AndroidUtils.dCheck(LOGGER, "Cache is in unknown state (probably due to service issue)." +
                                    " We'll cache the new value.");
                        } else if (cached.getVersion().equals(result.getVersion())) {
                                LOGGER.debug("Cache is fine, not updating.");
                                // Renew cache period.
                                cached.renewCachePeriod(featureManager);
                                // Putting the entry again also restarts Guava's expireAfterWrite
                                // timer, alongside the entry's own expiry.
                                getProductCategoriesCache().put(storeId, cached);
                                event.addCounter("RenewCache", 1);
                                // Callbacks for this key receive the renewed entry and the key is
                                // deregistered before returning.
                                onProductCategoriesTaskCompleted(storeId, version, new CallbackHandler() {
                                    @Override
                                    public void executeCallback(CancellableCallback<StoreCategoryCacheEntry> callback) {
                                        callback.onSuccess(cached);
                                    }
                                });
                                return;
                        } else {
                            // We got a new version (it's new since it's not current anymore and we got a full response).
                            // Should discard the old one, but if the version is requested later we still have it.
                            cacheOldVersion(cached, storeId);
                            event.addCounter("CacheOldVersion", 1);
                        }
                    }
                    // If the response says a newer version exists, this entry is expired from the
                    // start (expiration 0).
                    final StoreCategoryCacheEntry newCacheEntry = new StoreCategoryCacheEntry(context, storeId, result, featureManager);
                    LOGGER.debug("Caching {} product rootCategories for store {}", newCacheEntry.getRootCategories().size(), storeId);
                    getProductCategoriesCache().put(storeId, newCacheEntry);
                    event.addCounter("UpdateCache", 1);
                    // Completion uses the requested version's key. A null version completes
                    // "<storeId>_latest".
                    onProductCategoriesTaskCompleted(storeId, version, new CallbackHandler() {
                        @Override
                        public void executeCallback(CancellableCallback<StoreCategoryCacheEntry> callback) {
                            callback.onSuccess(newCacheEntry);
                        }
                    });
                }
                finally {
                    metricsFactory.record(event);
                }
            }

            @Override
            public void onException(final Exception e) {
                // Drop response if session changed.
                final boolean scopeMismatch = requestCacheScope == null || !requestCacheScope.equals(cacheScope);
                MetricsHelper.recordCounter(context, "MenuCacheManager", "RequestScopeMismatch",
                        scopeMismatch ? 1 : 0);
                if (scopeMismatch) {
                    LOGGER.debug("Dropping product rootCategories cache response for store {} since request scope {} doesn't match cache scope {}",
                            storeId, requestCacheScope, cacheScope);
                    return;
                }

                LOGGER.error("Error loading trip details in scope {}, clear out the session callback", requestCacheScope, e);

                onProductCategoriesTaskCompleted(storeId, version, new CallbackHandler() {
                    @Override
                    public void executeCallback(CancellableCallback<StoreCategoryCacheEntry> callback) {
                        callback.onException(e);
                    }
                });
            }

            @Override
            public void onCancel() {
                // Cancellation is not scope-checked, so waiting callbacks are always notified and
                // the key is deregistered.
                LOGGER.debug("Action cancelled when getting trip details in scope {}, clear out the session callback", requestCacheScope);

                onProductCategoriesTaskCompleted(storeId, version, new CallbackHandler() {
                    @Override
                    public void executeCallback(CancellableCallback<StoreCategoryCacheEntry> callback) {
                        callback.onCancel();

                    }
                });
            }
        };
        PrefetchProductCategoriesTask task = new PrefetchProductCategoriesTask(fenceClient, storeId, version, backgroundFetchCallback);

        // The task is stored before it is scheduled, so a call made while it is queued sees it as
        // pending.
        pendingProductCategoriesTasks.put(getVersionedCacheKey(storeId, version), task);

        taskScheduler.schedule(task);
    }

    private Object getPendingCategoriesTask(String storeId, String version) {
        return pendingProductCategoriesTasks.get(getVersionedCacheKey(storeId, version));
    }

    private String getVersionedCacheKey(String storeId, String version) {
        // For example, store "A1" with null version gives "A1_latest", and with version "7" gives
        // "A1_7". An empty version gives "A1_", which is a different key.
        return String.format("%s_%s", storeId, version == null ? "latest" : version);
    }

    private void cacheOldVersion(StoreCategoryCacheEntry cached, String storeToCheck) {
        StricterMode.expectMainThread();

        // Ensure the store had not changed in the mean time.
        if (!storeToCheck.equals(preferredStoreId)) {
            // In this scenario, the store is already new -> start from scratch.
            preferredStoreOldVersionCache = Maps.newHashMap();
            preferredStoreId = storeToCheck;
        }
        if (preferredStoreOldVersionCache == null) {
            // Should never happen.
            LOGGER.error("Had a store ID but no corresponding old version cache. Should not be possible.");
            preferredStoreOldVersionCache = Maps.newHashMap();
        }
        // Discard old versions to save memory.
        if (preferredStoreOldVersionCache.size() > 3) {
            preferredStoreOldVersionCache.clear();
        }
        // The key is the replaced entry's version. getProductCategories looks it up only for a
        // non-empty requested version.
        preferredStoreOldVersionCache.put(cached.getVersion(), cached);
    }

    /**
     * Breadth-first walk from the synthetic root. A duplicate ID keeps the category visited last.
     * The subcategories must form a tree, because a category reachable from itself would be queued
     * without end.
     */
    private static LongSparseArray<Category> buildCategoryMap(Context context, List<Category> rootCategories) {
        long start = SystemClock.elapsedRealtime();

        LongSparseArray<Category> categoryMap = new LongSparseArray<Category>();
        Queue<Category> queue = new LinkedList<Category>();

        queue.add(createRootCategory(context, rootCategories));

        do {
            Category category = queue.poll();
            if (category == null) {
                break;
            }
            categoryMap.put(category.getId(), category);

            List<Category> subCategories = category.getSubCategories();
            if (subCategories != null) {
                queue.addAll(subCategories);
            }
        } while (true);

        long time = SystemClock.elapsedRealtime() - start;
        MetricsHelper.recordTimer(context, "BuildCategoryMap", "Time", time);

        return categoryMap;
    }

    private void registerProductCategoriesCallback(String storeId, String version,
                                                   CancellableCallback<StoreCategoryCacheEntry> callback) {
        StricterMode.expectMainThread();
        // Null callbacks are rejected here, so completion never has to check for null.
        Preconditions.checkNotNull(callback);
        String key = getVersionedCacheKey(storeId, version);
        List<CancellableCallback<StoreCategoryCacheEntry>> callbacks = pendingProductCategoriesCallback.get(key);
        if (callbacks == null) {
            callbacks = new LinkedList<CancellableCallback<StoreCategoryCacheEntry>>();
        }
        callbacks.add(callback);
        // Put again because a list created above is not yet in the map.
        pendingProductCategoriesCallback.put(key, callbacks);
    }

    private void clearProductCategoriesCache() {
        StricterMode.expectMainThread();
        getProductCategoriesCache().invalidateAll();
    }

    private void resetCacheScope() {
        StricterMode.expectMainThread();

        // Clearing the tasks lets the next fetch for a key start right away instead of waiting on
        // a response that will be dropped. The pending callbacks are kept for that next fetch.
        pendingProductCategoriesTasks.clear();
        cacheScope = UUID.randomUUID().toString();
    }

    private void onProductCategoriesTaskCompleted(String storeId, String version, CallbackHandler callbackHandler) {
        StricterMode.expectMainThread();

        final String cacheKey = getVersionedCacheKey(storeId, version);
        List<CancellableCallback<StoreCategoryCacheEntry>> callbacks = pendingProductCategoriesCallback.get(cacheKey);
        if (callbacks != null) {
            // Callbacks run before the key is deregistered.
            for (CancellableCallback<StoreCategoryCacheEntry> callback : callbacks) {
                callbackHandler.executeCallback(callback);
            }
        }

        deregisterProductCategoriesCallbacksAndTasks(cacheKey);
    }

    private void deregisterProductCategoriesCallbacksAndTasks(String cacheKey) {
        StricterMode.expectMainThread();

        pendingProductCategoriesCallback.remove(cacheKey);
        pendingProductCategoriesTasks.remove(cacheKey);
    }

    String getCacheScope() {
        return cacheScope;
    }

    Cache<String, StoreCategoryCacheEntry> getProductCategoriesCache() {
        return productCategoriesCacheSupplier.get();
    }

    private interface CallbackHandler {
        void executeCallback(CancellableCallback<StoreCategoryCacheEntry> callback);
    }

    /**
     * Cached category tree for one store and menu version, with an ID index built from it and its
     * own elapsedRealtime expiry.
     */
    public static class StoreCategoryCacheEntry {
        private static final TypeReference CATEGORY_LIST_TYPE;

        // Assigned at creation time.
        private final String storeId;

        private final List<Category> rootCategories;
        private final LongSparseArray<Category> categoryIndex;

        /**
         * The menu version of this entry. It is set at creation time.
         */
        private final String version;

        /**
         * Expiration time (elapsed real time), compared to {@link SystemClock#elapsedRealtime()} (for both saving as
         * well as restoring state).
         */
        private long elapsedRealtimeExpiration;

        static {
            CATEGORY_LIST_TYPE = new TypeReference<List<Category>>() {
            };
        }

        public StoreCategoryCacheEntry(Context context, String storeId, GetProductCategoriesOutput output,
                                       FeatureManager featureManager) {
            // An expiration of 0 makes isExpired() true at once, because elapsedRealtime is
            // positive.
            this(context, storeId, output.getCategories(), output.getVersion(),
                    // Expire immediately if newer version available.
                    output.isNewVersionAvailable() != null && output.isNewVersionAvailable() ?
                            0 : SystemClock.elapsedRealtime() + FeatureHelper.getMenuClientCacheLifetime(featureManager));
        }

        StoreCategoryCacheEntry(Context context, String storeId, List<Category> categories, String version,
                                         long elapsedRealtimeExpiration) {

            this(storeId, categories, MenuCacheManager.buildCategoryMap(context, categories), version, elapsedRealtimeExpiration);

        }

        private StoreCategoryCacheEntry(String storeId, List<Category> rootCategories,
                final LongSparseArray<Category> categoryIndex, String version, long elapsedRealtimeExpiration) {
            // storeId and the category list are required. version may be null.
            this.storeId = Preconditions.checkNotNull(storeId);
            this.rootCategories = Preconditions.checkNotNull(rootCategories);
            this.categoryIndex = Preconditions.checkNotNull(categoryIndex);
            this.version = version;
            this.elapsedRealtimeExpiration = elapsedRealtimeExpiration;
        }

        public String getStoreId() {
            return storeId;
        }

        public List<Category> getRootCategories() {
            return rootCategories;
        }

        public LongSparseArray<Category> getCategoryIndex() {
            return categoryIndex;
        }

        public String getVersion() {
            return version;
        }

        /**
         * A strict comparison, so an entry is still valid at exactly its expiration time.
         */
        public boolean isExpired() {
            return SystemClock.elapsedRealtime() > elapsedRealtimeExpiration;
        }

        public boolean toBundle(Bundle bundle) {
            // For example, store "A1" gives keys like "StoreCategoryCacheEntry_A1_RootCategories".
            final String bundleKeyPrefix = String.format("StoreCategoryCacheEntry_%s_", storeId);

            final String rootCategories = serializeCategoryList(this.rootCategories);
            // When serialization fails, nothing is written and false is returned.
            if (!Strings.isNullOrEmpty(rootCategories)) {

                // The store-ID key has no prefix, so a bundle points at one entry at a time.
                // Saving a second store redirects it.
                bundle.putSerializable("StoreCategoryCacheEntry_StoreId", storeId);
                bundle.putString(bundleKeyPrefix + "RootCategories", rootCategories);
                bundle.putString(bundleKeyPrefix + "Version", version);
                bundle.putLong(bundleKeyPrefix + "Expiration", elapsedRealtimeExpiration);

                return true;
            }

            return false;
        }

        public void renewCachePeriod(FeatureManager featureManager) {
            this.elapsedRealtimeExpiration = SystemClock.elapsedRealtime() +
                    FeatureHelper.getMenuClientCacheLifetime(featureManager);
        }

        private static String serializeCategoryList(List<Category> categories) {
            try {
                return ObjectMappers.LAX_OBJECT_MAPPER.writeValueAsString(categories);
            } catch (JsonProcessingException e) {
                LOGGER.error("Error serializing category list", e);
            }
            return null;
        }

        private static List<Category> deserializeCategoryList(String serializedCategories) {
            try {
                // Any exception, including from missing input, yields null.
                return (List<Category>) ObjectMappers.LAX_OBJECT_MAPPER.readValue(serializedCategories, CATEGORY_LIST_TYPE);
            } catch (Exception e) {
                LOGGER.error("Error deserializing category list", e);
            }
            return null;
        }

        public static StoreCategoryCacheEntry fromBundle(Context context, Bundle bundle) {
            if (bundle == null) {
                return null;
            }

            final String storeIdKey = "StoreCategoryCacheEntry_StoreId";
            final String storeId = bundle.getString(storeIdKey);
            if (Strings.isNullOrEmpty(storeId)) {
                return null;
            }

            final String bundleKeyPrefix = String.format("StoreCategoryCacheEntry_%s_", storeId);

            final String categoryListKey = bundleKeyPrefix + "RootCategories";
            final String serializedCategories = bundle.getString(categoryListKey);

            List<Category> categories = deserializeCategoryList(serializedCategories);
            if (categories == null) {
                return null;
            }

            final String versionKey = bundleKeyPrefix + "Version";
            final String version = bundle.getString(versionKey);

            final String expirationKey = bundleKeyPrefix + "Expiration";
            // A missing key reads as 0, so the restored entry is already expired.
            final long expiration = bundle.getLong(expirationKey);

            // The category index is rebuilt from the list rather than restored.
            return new StoreCategoryCacheEntry(context, storeId, categories, version,
                    expiration);
        }
    }
}
