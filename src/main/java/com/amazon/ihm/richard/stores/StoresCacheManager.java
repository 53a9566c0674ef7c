/*
 * Serves store data from three sources: two Guava loading caches that fetch a store's details or
 * summary by id from the FenceClient on first use, a store-group list read from the local database
 * and refreshed from the FenceClient when flagged or missing, and the preferred store kept in
 * SharedPreferences. The constructor registers the instance on the EventBus. After that, sign-in
 * and authenticated-foreground events force a store-list refresh, a background event empties both
 * caches, and a preferred-store change preloads that store's summary. Setting the preferred store
 * id posts that change event back to this same instance. Store-group reads and refresh requests
 * share the instance lock and the refresh flag, and the blocking getters mark themselves as slow
 * calls for StrictMode.
 */
package com.amazon.ihm.richard.stores;

import android.content.SharedPreferences;
import android.os.StrictMode;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetStoreDetailsOutput;
import com.amazon.ihm.fence.GetStoreSummaryOutput;
import com.amazon.ihm.fence.ImmutableGetStoreDetailsInput;
import com.amazon.ihm.fence.ImmutableGetStoreSummaryInput;
import com.amazon.ihm.fence.ImmutableListStoresInput;
import com.amazon.ihm.fence.ListStoresOutput;
import com.amazon.ihm.fence.Store;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.ImmutablePreferredStoreChangedEvent;
import com.amazon.ihm.richard.storesdb.StoreDBHelper;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.CollectionUtils;
import com.amazon.ihm.richard.util.MetricsAwareLoadingCache;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.immutables.value.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoresCacheManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(StoresCacheManager.class);
    private static final String METRIC_SOURCE = "IhmRichard-prod";
    private static final String PREF_STORE_ID_KEY = "pref_store_id";
    private static final String PREF_STORE_NAME_KEY = "pref_store_name";
    private static final String PREF_STORE_BRAND_ID_KEY = "pref_store_brand_id";
    private final StoreDBHelper storeDBHelper;

    private final FenceClient fenceClient;
    private final EventBus eventBus;
    private final MetricsFactory metricsFactory;
    private final SharedPreferences sharedPreferences;
    private LoadingCache<String, GetStoreDetailsOutput> storeDetailsCache;
    private LoadingCache<String, GetStoreSummaryOutput> storeSummaryCache;
    /**
     * Set by requestStoreListRefresh and cleared by getStoreGroups once a list call to the
     * FenceClient returns; both touch it under the instance lock. While true, getStoreGroups goes
     * to the FenceClient even if the database holds a list.
     */
    private boolean shouldRefreshStoreGroupsCache;

    public StoresCacheManager(final StoreDBHelper storeDBHelper, final FenceClient fenceClient, final EventBus eventBus,
            final MetricsFactory metricsFactory,
            final SharedPreferences sharedPreferences) {
        this.fenceClient = Preconditions.checkNotNull(fenceClient);
        this.metricsFactory = Preconditions.checkNotNull(metricsFactory);
        this.sharedPreferences = Preconditions.checkNotNull(sharedPreferences);
        // Built with no size or time limit, so entries stay until onBackgroundEvent calls
        // invalidateAll; each miss makes the loader call the FenceClient.
        this.storeDetailsCache = new MetricsAwareLoadingCache<>(
                CacheBuilder.newBuilder().build(new StoreDetailsCacheLoader(fenceClient)), metricsFactory,
                "Store.Details");

        this.storeSummaryCache = new MetricsAwareLoadingCache<>(
                CacheBuilder.newBuilder().build(new StoreSummaryCacheLoader(fenceClient)), metricsFactory,
                "Store.Summary");

        this.storeDBHelper = Preconditions.checkNotNull(storeDBHelper);
        this.eventBus = eventBus;
        // Done last so every field is set before any handler can run.
        eventBus.register(this);
    }

    /**
     * ASYNC mode runs the handler on EventBus's background pool, so the blocking store-list fetch
     * does not run on the posting thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAuthenticatedForegroundEvent(final Events.AuthenticatedForegroundEvent event) {
        // in case this is not called from an async thread, it will show slow calls
        StrictMode.noteSlowCall("This must be done in a worker thread!");

        LOGGER.debug("Fetching store list because of sign in event.");
        prefetchStoreList();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignInEvent(final Events.SignInEvent event) {
        // in case this is not called from an async thread, it will show slow calls
        StrictMode.noteSlowCall("This must be done in a worker thread!");

        LOGGER.debug("Fetching store list because of sign in event.");
        prefetchStoreList();
    }

    /**
     * With no thread mode this runs on the posting thread, which is cheap here because it only
     * drops entries. Later getStoreDetails or getStoreSummaryOutput calls reload from the
     * FenceClient, and the store-group database is not touched.
     */
    @Subscribe
    public void onBackgroundEvent(final Events.BackgroundEvent event) {
        LOGGER.debug("Invalidating caches.");
        // TODO: clear only expired items
        storeDetailsCache.invalidateAll();
        storeSummaryCache.invalidateAll();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPreferredStoreChangedEvent(final Events.PreferredStoreChangedEvent event) {
        StrictMode.noteSlowCall("This must be done in a worker thread!");

        // A null id is what setPreferredStoreId(null) posts when the preference is cleared.
        if (event.getStoreId() == null) {
            LOGGER.debug("Preferred store was unset. Not prefetching anything");
        } else {
            LOGGER.debug("Prefetching store summary due to preferred store changed event: {}", event.getStoreId());
            // The result is discarded; the call only fills storeSummaryCache so a later read for
            // this id is served from memory.
            getStoreSummaryOutput(event.getStoreId());
        }
    }

    public GetStoreDetailsOutput getStoreDetails(final String storeId) {
        Preconditions.checkNotNull(storeId);

        // in case this is not called from an async thread, it will show slow calls
        StrictMode.noteSlowCall("getStoreDetails must be called from a worker thread!");
        // On a miss this blocks while StoreDetailsCacheLoader calls the FenceClient; a load
        // failure reaches the caller through getFromCache as the original RuntimeException.
        return getFromCache(storeDetailsCache, storeId);
    }

    public GetStoreSummaryOutput getStoreSummaryOutput(final String storeId) {
        Preconditions.checkNotNull(storeId);

        // in case this is not called from an async thread, it will show slow calls
        StrictMode.noteSlowCall("getStoreSummaryOutput must be called from a worker thread!");
        return getFromCache(storeSummaryCache, storeId);
    }

    /**
     * Returns the database copy when no refresh is pending. Otherwise it asks the FenceClient,
     * sending the cached version, and rewrites the database only when the returned version
     * differs. Synchronized with prefetchStoreList and requestStoreListRefresh so the flag and the
     * database change together.
     */
    public synchronized List<StoreGroup> getStoreGroups() {
        StrictMode.noteSlowCall("getStoreGroups must be called from a worker thread!");
        VersionedStoreGroups versionedStoreGroups = null;
        try {
            // A null return (empty or expired database) becomes a NullPointerException here and is
            // caught below. That leaves versionedStoreGroups null and forces the FenceClient path;
            // an IOException from reading rows does the same.
            final ListStoresOutput fromDB = Preconditions.checkNotNull(storeDBHelper.getStoresOutputFromDB());
            versionedStoreGroups = ImmutableVersionedStoreGroups.builder().storeGroups(parseStoreGroups(fromDB))
                    .version(fromDB.getVersion())
                    .build();
        } catch (final NullPointerException | IOException exception) { //NOPMD
            // Do nothing, if this is null when getStoresOutputFromDB() the fence path will execute.
        }

        final MetricEvent metricEvent =
                metricsFactory.createMetricEvent(METRIC_SOURCE, "Store.Main");
        metricEvent.addCounter("Cached", 0);
        // Example: the database holds version "v1" and no refresh is flagged, so the database
        // groups are returned with no network call. If the database is empty, lastCachedVersion is
        // null and the FenceClient is asked for the full list.
        if (shouldRefreshStoreGroupsCache || versionedStoreGroups == null) {
            final String lastCachedVersion = versionedStoreGroups == null ? null : versionedStoreGroups.version();
            final ImmutableListStoresInput input = ImmutableListStoresInput.builder()
                    .lastCachedVersion(lastCachedVersion)
                    .build();
            final ListStoresOutput fenceStoreGroups = fenceClient.newListStoresCall().call(input);
            // Cleared only after the call returns; if the call throws, the flag stays set and the
            // next getStoreGroups tries the FenceClient again.
            shouldRefreshStoreGroupsCache = false;

            final String newVersion = fenceStoreGroups.getVersion();
            try {
                // With lastCachedVersion null, any returned version counts as new, so a first load
                // always writes the database. An equal version keeps the groups already read from
                // the database.
                if (!newVersion.equals(lastCachedVersion)) {
                    // populateDB wipes both tables before writing, so the database holds a single
                    // list version at a time.
                    storeDBHelper.populateDB(fenceStoreGroups);
                    metricEvent.addCounter("Store.List.VersionUpdated", 1);
                    versionedStoreGroups = ImmutableVersionedStoreGroups.builder()
                            .storeGroups(parseStoreGroups(fenceStoreGroups))
                            .version(newVersion)
                            .build();
                } else {
                    LOGGER.info("Fetched store list with returned version {}.", newVersion);
                    metricEvent.addCounter("Store.List.VersionUpdated", 0);
                }
            } catch (final JsonProcessingException exception) {
                // On a serialization failure the result stays whatever was read from the database
                // before the call.
                AndroidUtils.dCheck(LOGGER, "JSONException thrown when populating DB, did not write to db");
            }

        } else {
            metricEvent.addCounter("Cached", 1);
        }
        metricsFactory.record(metricEvent);
        // Throws NullPointerException when neither the database nor the FenceClient path produced
        // groups.
        return Preconditions.checkNotNull(versionedStoreGroups).getStoreGroups();
    }

    public void setPreferredStoreId(final String storeId) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A null id removes the key, so getPreferredStoreId then returns null.
        sharedPreferences.edit().putString(PREF_STORE_ID_KEY, storeId).apply();
        // This instance is itself a subscriber, so a non-null id also triggers a summary prefetch
        // on a background thread.
        eventBus.post(ImmutablePreferredStoreChangedEvent.builder().storeId(storeId).build());
    }

    public void setPreferredStoreName(final String storeName) {
        sharedPreferences.edit().putString(PREF_STORE_NAME_KEY, storeName).apply();
    }

    public void setPreferredStoreBrandId(final String brandId) {
        sharedPreferences.edit().putString(PREF_STORE_BRAND_ID_KEY, brandId).apply();
    }

    public String getPreferredStoreId() {
        // Null is the default when no id was stored or it was removed.
        return sharedPreferences.getString(PREF_STORE_ID_KEY, null);
    }

    public String getPreferredStoreName() {
        return sharedPreferences.getString(PREF_STORE_NAME_KEY, null);
    }

    public String getPreferredStoreBrandId() {
        return sharedPreferences.getString(PREF_STORE_BRAND_ID_KEY, null);
    }

    /**
     * Get a value from a cache and rethrow the cause if loading fails.
     *
     * @param cache The cache to check
     * @param key   The key to check in the cache
     * @param <K>   The key type of the cache
     * @param <V>   The value type of the cache
     * @return The non-null value stored in the cache
     */
    private <K, V> V getFromCache(final LoadingCache<K, V> cache, final K key) {
        try {
            return cache.get(key);
        } catch (final ExecutionException | UncheckedExecutionException exception) {
            // A RuntimeException from the loader is rethrown unchanged so callers see its real
            // type; any other cause is wrapped in a new RuntimeException.
            if (exception.getCause() instanceof RuntimeException) {
                throw (RuntimeException) exception.getCause();
            }
            throw new RuntimeException(exception.getCause());
        }
    }

    /**
     * Reached only from the two ASYNC sign-in handlers. Holding the lock across
     * requestStoreListRefresh and getStoreGroups means no other store-list read can clear the flag
     * in between.
     */
    private synchronized void prefetchStoreList() {
        StrictMode.noteSlowCall("Store list prefetching must be done in a worker thread!");
        requestStoreListRefresh();
        getStoreGroups();
        final MetricEvent metricEvent =
                metricsFactory.createMetricEvent(METRIC_SOURCE, "Store.Main");
        metricEvent.addCounter("Prefetch", 1);
        metricsFactory.record(metricEvent);
    }

    /**
     * Only sets the flag; the network call happens on the next getStoreGroups.
     */
    synchronized void requestStoreListRefresh() {
        shouldRefreshStoreGroupsCache = true;
    }

    /**
     * Joins each group's id list with the flat store list to build this package's StoreGroup
     * values. If either list is null or empty the result is an empty list.
     */
    private List<StoreGroup> parseStoreGroups(final ListStoresOutput fromFence) {
        if (CollectionUtils.isNullOrEmpty(fromFence.getStoreGroups()) || CollectionUtils
                .isNullOrEmpty(fromFence.getStores())) {
            return ImmutableList.of();
        }

        final ImmutableMap.Builder<String, Store> mapBuilder = ImmutableMap.builder();
        for (final Store s : fromFence.getStores()) {
            // ImmutableMap.Builder throws on a null id at put and on a repeated id at build(), so
            // such input fails the whole parse.
            mapBuilder.put(s.getId(), s);
        }
        final Map<String, Store> idToStoreMap = mapBuilder.build();

        // The fully qualified type is the input group; the returned StoreGroup is this package's
        // type of the same simple name.
        return FluentIterable.from(fromFence.getStoreGroups())
                .transform(new Function<com.amazon.ihm.fence.StoreGroup, StoreGroup>() {
                    @Override
                    public StoreGroup apply(final com.amazon.ihm.fence.StoreGroup input) {
                        return ImmutableStoreGroup.builder()
                                .name(input.getName())
                                .stores(convertToStoreList(idToStoreMap, input.getStoreIds()))
                                .build();
                    }
                })
                .toList();
    }

    private static List<Store> convertToStoreList(final Map<String, Store> idToStoreMap,
            final Collection<String> storeIds) {
        // An id absent from idToStoreMap maps to null, which toList() rejects with a
        // NullPointerException. Store order within each group follows the id list.
        return FluentIterable.from(storeIds)
                .transform(new Function<String, Store>() {
                    @Override
                    public Store apply(final String input) {
                        return idToStoreMap.get(input);
                    }
                })
                .toList();
    }

    /**
     * Pairs parsed groups with the list version they came from, so getStoreGroups can send that
     * version as lastCachedVersion.
     */
    @Value.Immutable
    interface VersionedStoreGroups {
        List<StoreGroup> getStoreGroups();

        String version();
    }

    /**
     * {@link com.google.common.cache.CacheLoader} for getting store summaries.
     */
    private static final class StoreSummaryCacheLoader extends CacheLoader<String, GetStoreSummaryOutput> {
        private final FenceClient fenceClient;

        private StoreSummaryCacheLoader(final FenceClient fenceClient) {
            this.fenceClient = fenceClient;
        }

        /**
         * Neither loader declares a checked exception, so a failing call surfaces as the
         * RuntimeException getFromCache rethrows.
         */
        @Override
        public GetStoreSummaryOutput load(final String key) {

            // ImmutableGetStoreSummaryInput does not allow null input.
            final ImmutableGetStoreSummaryInput input = ImmutableGetStoreSummaryInput.builder().storeId(key).build();
            return fenceClient.newGetStoreSummaryCall().call(input);
        }
    }

    /**
     * Same pattern as StoreSummaryCacheLoader, calling the details request instead of the summary
     * one.
     */
    private static final class StoreDetailsCacheLoader extends CacheLoader<String, GetStoreDetailsOutput> {
        private final FenceClient fenceClient;

        private StoreDetailsCacheLoader(final FenceClient fenceClient) {
            this.fenceClient = fenceClient;
        }

        @Override
        public GetStoreDetailsOutput load(final String key) {

            // ImmutableGetStoreDetailsInput does not allow null input.
            final ImmutableGetStoreDetailsInput input = ImmutableGetStoreDetailsInput.builder().storeId(key).build();
            return fenceClient.newGetStoreDetailsCall().call(input);
        }
    }
}
