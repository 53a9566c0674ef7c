package com.amazon.ihm.richard.pasttrips;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetDetailedShoppingTripsOutput;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.concurrency.WorkerThreadCallback;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.shoppingsession.ShoppingTrip;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.NonRetryableException;
import com.amazon.ihm.richard.util.ObjectMappers;
import com.amazon.ihm.richard.util.VisibleActivityListener;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the list of paginated shopping trips in-memory across activities and fragments.
 *
 * Loaded trips are announced on the event bus with a TripListDataLoaded event, and failed
 * loads with a TripListDataLoadError event.
 */
public class TripsCacheManager {

    /**
     * This is a subdirectory of the app cache dir. cacheDir is also the lock object for every disk
     * read and write.
     */
    static final String CACHE_DIR_PATH = "trips";

    private static final Logger LOGGER = LoggerFactory.getLogger(TripsCacheManager.class);

    private static final Events.TripListDataExhausted TRIP_DATA_EXHAUSTED_EVENT
            = new Events.TripListDataExhausted();

    private static final Predicate<List<DetailedShoppingTrip>> LOAD_MINIMUM_TRIP_COUNT_PREDICATE
            = new Predicate<List<DetailedShoppingTrip>>() {
        @Override
        public boolean apply(List<DetailedShoppingTrip> trips) {
            // Loading continues until at least 12 trips are cached. A null list, before any page
            // has arrived, counts as not done.
            final boolean doneLoading = trips != null && trips.size() >= 12;
            LOGGER.debug("Loader predicate said doneLoading = {}", doneLoading);
            return doneLoading;
        }
    };

    private final FenceClient fenceClient;
    private final MetricsFactory metricsFactory;
    private final EventBus eventBus;
    private final TaskScheduler taskScheduler;
    private final SharedPreferences sharedPreferences;
    private final VisibleActivityListener visibleActivityListener;

    /**
     * Current load task, or null when no load operation is running
     */
    private AsyncTask<Void, Void, GetDetailedShoppingTripsOutput> task;

    // Cache-related fields

    /**
     * ID of the current cache scope. Any time the cache is reset, a unique ID is assigned.
     * Attached to requests and callbacks so that a fetch result is only accepted if it is
     * legitimate in the current scope, i.e. it was fetched while the same cache scope was active.
     */
    private String cacheScope;

    /**
     * All trips fetched since the cache was last reset.
     */
    private List<DetailedShoppingTrip> tripListCache;

    /**
     * Pagination token used for the most recent fetch. Compared against server-supplied
     * next-page token to detect and stop infinite loading.
     */
    private String paginationToken;

    /**
     * True if all available trips have already been fetched from the server.
     */
    private boolean isExhausted;

    private Predicate<List<DetailedShoppingTrip>> loadCompletionPredicate;

    /**
     * Active in-memory <i>detailed</i> trip cache.
     */
    private Cache<TripIdentifier, DetailedShoppingTrip> tripDetailsCache;

    /**
     * Pending detailed trip fetches (if any). The caller-supplied callbacks are invoked when the
     * fetch completes.
     */
    private Map<TripIdentifier, List<CancellableCallback>> pendingTripDetailCallbacks;

    /**
     * In-flight detailed trip fetches (if any). These are restarted any time a cache reset occurs.
     */
    private Map<TripIdentifier, PrefetchShoppingTripTask> pendingTripDetailTasks;

    private final Context context;
    private final File cacheDir;

    /**
     * Set of trip identifiers where the cache entry was loaded from disk. Useful for
     * differentiating a cache hit that was serviced from the cache on disk vs the memory cache.
     */
    private Set<TripIdentifier> tripDetailsCachedFromDisk;

    public TripsCacheManager(FenceClient fenceClient,
                             MetricsFactory metricsFactory,
                             EventBus eventBus,
                             TaskScheduler taskScheduler,
                             SharedPreferences sharedPreferences,
                             VisibleActivityListener visibleActivityListener,
                             Context context) {
        this.fenceClient = fenceClient;
        this.metricsFactory = metricsFactory;
        this.eventBus = eventBus;
        this.taskScheduler = taskScheduler;
        this.sharedPreferences = sharedPreferences;
        this.tripDetailsCache = CacheBuilder.newBuilder().build();
        this.pendingTripDetailCallbacks = new HashMap<>();
        this.pendingTripDetailTasks = new HashMap<>();
        this.visibleActivityListener = visibleActivityListener;
        this.context = context;
        this.cacheDir = new File(context.getCacheDir(), CACHE_DIR_PATH);
        this.tripDetailsCachedFromDisk = new HashSet<>();
        // Registering subscribes every annotated handler below, so this instance receives events
        // for as long as the bus holds it.
        eventBus.register(this);

        // The initial reset gives cacheScope a value. Without it, the first request's callbacks
        // would capture null and reject every result.
        reset(null);
    }

    /**
     * Reloads the currently cached trip list. A new fetch is scheduled and the public API behavior
     * is the same as if the cache was just reset.
     */
    public void reload() {
        reload(null);
    }

    /**
     * Reloads the currently cached trip list. A new fetch is attempted and pending detailed trip
     * fetches are restarted.
     *
     * @param activeTrips the list of trips to keep in the detailed trip cache
     */
    public void reload(List<DetailedShoppingTrip> activeTrips) {
        StricterMode.expectMainThread();
        // The order is cancel, reset, then load. Without the cancel, loadUntil() would see a
        // pending task and skip the new load, leaving the reset cache empty.
        cancel(true);
        reset(activeTrips);
        loadUntil(LOAD_MINIMUM_TRIP_COUNT_PREDICATE);
    }

    private Long getSearchCutoffDateEpochMs() {
        long searchCutoffDateEpochMs = sharedPreferences.getLong(
                "TripLoadLookbackCutoffDate", 0);
        // Zero, which is also the default when nothing is stored, or a negative value means no
        // cutoff. In that case the fetch sends none.
        return searchCutoffDateEpochMs > 0 ? searchCutoffDateEpochMs : null;
    }

    private boolean didSearchCutoffDateHaveTrips() {
        return sharedPreferences.getBoolean(
                "TripLoadLookbackHadTrips", false);
    }

    /**
     * Loads more trips into the cache. The cache may already be loading.
     *
     * @return true if either a trip load has already been scheduled or a new fetch was scheduled.
     *         False is returned if all available data has already been cached and the end of the
     *         list has been reached.
     */
    public boolean loadMore() {
        StricterMode.expectMainThread();
        LOGGER.debug("Request to load more trips");

        if (isLoadPending()) {
            LOGGER.debug("Trip list load already in progress");
            return true;
        }

        if (isExhausted) {
            LOGGER.debug("Trips exhausted - returning false from loadMore().");
            return false;
        }

        final CancellableCallback<GetDetailedShoppingTripsOutput> callback
                = new CancellableCallback<GetDetailedShoppingTripsOutput>() {

            // The scope is captured when the callback is created, which is before the request is
            // sent, and it is compared on arrival.
            private final String requestCacheScope = cacheScope;

            @Override
            public void onSuccess(GetDetailedShoppingTripsOutput result) {
                List<DetailedShoppingTrip> trips = TripUtils.filterNegativeQuantities(result.getDetailedShoppingTrips());

                /**
                 * Be sure the fetch truly originated while the cache scope was the same. This
                 * resolves a potential race condition wherein the response to a fetch is already
                 * queued back onto the main thread when a {@link #reset} occurs. Because cache
                 * state was cleared, it's possible invalid trip data would be added as a result.
                 */
                if (requestCacheScope == null || !requestCacheScope.equals(cacheScope)) {
                    LOGGER.debug("Dropping {} additional trip(s) since request scope {} doesn't match cache scope {}",
                            trips.size(), requestCacheScope, cacheScope);
                    return;
                }

                LOGGER.debug("Fetched {} additional trip(s) in scope {}",
                        trips.size(),
                        requestCacheScope);

                // This runs before the trips are added, so isExhausted and the cleared predicate
                // are already set by the time doneLoading is evaluated. A last page therefore
                // never chains another fetch.
                final boolean shouldUpdateCutoffDate = handlePaginationResult(result.getPaginationToken());
                // The task must be cleared before the loadMore() calls below. isLoadPending()
                // treats any non-null, unfinished task as in flight, and that would make the
                // follow-up fetch return early.
                handleTaskCompletionEventPostPrerequisites();

                // Record metrics for trips with a missing state or review state
                for (DetailedShoppingTrip trip : trips) {
                    String state = trip.getUnfilteredState();
                    String reviewState = trip.getUnfilteredReviewState();
                    String sessionId = trip.getSessionId();
                    String storeId = trip.getStore().getStoreId();

                    if (state == null) {
                        createAndRecordNullStateMetric("ShoppingTripStateNull", sessionId, storeId);
                    }

                    if (reviewState == null) {
                        createAndRecordNullStateMetric("ShoppingTripReviewStateNull", sessionId, storeId);
                    }
                }

                ImmutableList.Builder<DetailedShoppingTrip> listBuilder = ImmutableList.builder();
                boolean wasEmptyBeforeAdding = addTripsToCache(trips, listBuilder);
                // An empty page posts no TripListDataLoaded event. If the server still supplied a
                // next token, loadMore() fetches that page. If the list is exhausted, loadMore()
                // returns false and nothing more happens.
                if (trips.isEmpty()) {
                    handleExhaustion(shouldUpdateCutoffDate);
                    loadMore();
                } else {
                    List<DetailedShoppingTrip> cachedTripList = getCachedTripList();
                    // A null predicate means a plain loadMore() call, which stops after this one
                    // non-empty page.
                    final boolean doneLoading
                            = loadCompletionPredicate == null || loadCompletionPredicate.apply(cachedTripList);

                    if (doneLoading) {
                        clearLoadCompletionPredicate();
                    }

                    // notify any listeners that there was data loaded
                    eventBus.post(new Events.TripListDataLoaded(listBuilder.build(), wasEmptyBeforeAdding));
                    // The exhausted event is posted after the data event, so listeners receive the
                    // last trips before being told the list ended.
                    handleExhaustion(shouldUpdateCutoffDate);
                    // When the predicate is not yet met, pages are chained one after another until
                    // it is, or until the list is exhausted or a load fails.
                    if (!doneLoading) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onException(Exception exception) {
                // The same scope check as in onSuccess applies. A late error from before a reset
                // must not clear the new scope's predicate or task.
                if (requestCacheScope == null || !requestCacheScope.equals(cacheScope)) {
                    LOGGER.warn("Ignore trip load error since request scope {} doesn't match cache scope {}",
                            requestCacheScope, cacheScope, exception);
                    return;
                }

                LOGGER.error("Error loading trips", exception);
                clearLoadCompletionPredicate();
                handleTaskCompletionEventPostPrerequisites();
                eventBus.post(new Events.TripListDataLoadError(exception));
            }

            @Override
            public void onCancel() {
                LOGGER.debug("Trip loading cancelled for scope {}", requestCacheScope);
            }
        };

        LOGGER.debug("Starting new trip list load task");
        final Long searchCutoffDateEpochMs = getSearchCutoffDateEpochMs();
        // The stored cutoff is in milliseconds, but the request takes seconds. Integer division
        // drops the sub-second part, and then one more second is subtracted. For example,
        // 1,700,000,000,500 ms becomes 1,700,000,000 s, minus 1, giving 1,699,999,999.
        final Long searchCutoffDateEpochSeconds = searchCutoffDateEpochMs == null
                ? null
                : (searchCutoffDateEpochMs / 1000) - 1;

        // The pagination token is null on the first request after a reset, which starts from the
        // first page.
        this.task = new GetDetailedShoppingTripsTask(fenceClient,
                paginationToken,
                searchCutoffDateEpochSeconds,
                callback,
                metricsFactory.createConcurrentMetricEvent("IhmRichard-prod",
                        "PastTripsFetch")
        );
        taskScheduler.schedule(task, TaskPriority.LOW);
        return true;
    }

    private void handleExhaustion(boolean shouldUpdateCutoffDate) {
        StricterMode.expectMainThread();
        if (!isExhausted) {
            return;
        }

        if (shouldUpdateCutoffDate) {
            final DateTime updatedTripLoadCutoffDate = updateTripListLoadCutoffDate();

            // A cutoff date is returned whether it was newly stored or already stored, so the
            // metric is recorded in both cases.
            if (updatedTripLoadCutoffDate != null) {
                final MetricEvent trackedNoTripsAfterCutoffDate = metricsFactory.createMetricEvent("IhmRichard-prod",
                        "PastTripsExhausted");
                trackedNoTripsAfterCutoffDate.addString("CutoffDate", updatedTripLoadCutoffDate.toString());
                metricsFactory.record(trackedNoTripsAfterCutoffDate);
            }
        }
        // The shared event instance is posted on every exhaustion, including when no cutoff was
        // updated.
        eventBus.post(TRIP_DATA_EXHAUSTED_EVENT);
    }


    /**
     * Processes a pagination token from a response. This token is compared against the previous
     * request's token to stop infinite loops.
     *
     * @param tokenFromResponse token from a fetch, may be null if this was the last page of results
     * @return true if the last page of results was reached without an infinite loop being detected
     */
    private boolean handlePaginationResult(String tokenFromResponse) {
        StricterMode.expectMainThread();
        // The loop counter below is recorded on every response, as 0 or 1, so its average gives
        // the loop rate.
        boolean infinitePaginationLoopDetected = false;

        // Be cautious and only paginate on a change.
        if (tokenFromResponse != null && Objects.equal(this.paginationToken, tokenFromResponse)) {
            // The same non-null token came back that was just sent. Fetching again would repeat
            // the same page forever. The token is dropped so it is never sent again.
            LOGGER.error("Detected an infinite loop (unchanging pagination token). Stopping trip load.");
            this.paginationToken = null;
            infinitePaginationLoopDetected = true;
        } else {
            this.paginationToken = tokenFromResponse;
        }

        MetricsHelper.recordCounter(metricsFactory,
                "TripCacheManager",
                "InfinitePaginationLoop",
                infinitePaginationLoopDetected ? 1.0 : 0.0);

        // A null token is a true last page, and returns true so the cutoff date may be updated. A
        // detected loop also marks the list exhausted but returns false, so a cutoff is never
        // stored from a truncated load.
        if (tokenFromResponse == null || infinitePaginationLoopDetected) {
            isExhausted = true;
            clearLoadCompletionPredicate();
            return !infinitePaginationLoopDetected;
        }

        return false;
    }

    private DateTime updateTripListLoadCutoffDate() {
        StricterMode.expectMainThread();

        final List<DetailedShoppingTrip> cachedTripList = getCachedTripList();
        final boolean hasTrips = cachedTripList != null && !cachedTripList.isEmpty();
        final long newTripListLoadCutoffDateEpochMs;

        if (hasTrips) {
            // Find earliest trip start time
            long earliestTripStartTime = Long.MAX_VALUE;
            // hasTrips guarantees at least one element, so Long.MAX_VALUE is always replaced.
            for (DetailedShoppingTrip trip : cachedTripList) {
                // Trip start times are in seconds and are scaled to milliseconds. For example, an
                // earliest start of 1,700,000,000 s gives 1,700,000,000,000 ms, and one day
                // earlier is 1,699,913,600,000 ms.
                long tripStartTimeMs = trip.getStartTime() * 1000L;
                if (tripStartTimeMs < earliestTripStartTime) {
                    earliestTripStartTime = tripStartTimeMs;
                }
            }

            // Set cutoff date to a day before earliest found trip
            newTripListLoadCutoffDateEpochMs = new DateTime(earliestTripStartTime).minusDays(1).getMillis();
        } else {
            // No trips, so fall back to a default cutoff date
            newTripListLoadCutoffDateEpochMs = DateTime.now().minusDays(21).getMillis();
        }
        final DateTime newTripListLoadCutoffDate = new DateTime(newTripListLoadCutoffDateEpochMs);
        final Long currentTripListLoadCutoffDateEpochMs = getSearchCutoffDateEpochMs();
        final DateTime currentTripListLoadCutoffDate = currentTripListLoadCutoffDateEpochMs == null
                ? null
                : new DateTime(currentTripListLoadCutoffDateEpochMs);
        final boolean didSearchCutoffDateHaveTrips = didSearchCutoffDateHaveTrips();

        // The stored cutoff is replaced only if none exists yet, or if the new one is later and
        // the stored search found no trips. Once a cutoff that had trips is saved, this condition
        // is always false and the cutoff stays fixed.
        if (currentTripListLoadCutoffDate == null ||
                // New search date is after the old .. and the old search didn't have trips
                (newTripListLoadCutoffDate.isAfter(currentTripListLoadCutoffDate) && !didSearchCutoffDateHaveTrips)
        ) {
            LOGGER.info("Updating trip load cutoff date from {} to {}.",
                    currentTripListLoadCutoffDate,
                    newTripListLoadCutoffDate);
            // The cutoff and whether that search had trips are written together, so the next
            // comparison above uses a matching pair.
            sharedPreferences
                    .edit()
                    .putLong("TripLoadLookbackCutoffDate", newTripListLoadCutoffDate.getMillis())
                    .putBoolean("TripLoadLookbackHadTrips", hasTrips)
                    .apply();
            return newTripListLoadCutoffDate;
        }

        // This is never null here, because a null stored cutoff always takes the update branch
        // above.
        return currentTripListLoadCutoffDate;
    }

    /**
     * The store ID passed in is recorded under MarketplaceID.
     */
    private void createAndRecordNullStateMetric(String metricName, String sessionId, String marketplaceId) {
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", metricName);
        metricEvent.addString("sessionId", sessionId);
        metricEvent.addString("MarketplaceID", marketplaceId);
        metricEvent.addCounter("Count", 1.0);
        metricsFactory.record(metricEvent);
    }

    private void clearLoadCompletionPredicate() {
        StricterMode.expectMainThread();
        loadCompletionPredicate = null;
    }

    /**
     * Performs cleanup operations that should happen after any load task completion.
     */
    private void handleTaskCompletionEventPostPrerequisites() {
        StricterMode.expectMainThread();
        task = null;
    }

    private boolean loadUntil(Predicate<List<DetailedShoppingTrip>> doneLoadingPredicate) {
        StricterMode.expectMainThread();
        // If a load is already running, the given predicate is not installed. That load continues
        // under its original predicate.
        if (isLoadPending()) {
            LOGGER.debug("Skipping load request as load is already in-flight.");
            return true;
        }
        loadCompletionPredicate = doneLoadingPredicate;
        return loadMore();
    }

    /**
     * Cancels any existing request to load more cached trip history.
     *
     * @param interrupt if true, uses {@link AsyncTask#cancel(boolean)} to interrupt the background
     *                  thread.
     */
    public void cancel(boolean interrupt) {
        StricterMode.expectMainThread();
        if (task == null) {
            return;
        }

        LOGGER.debug("Cancelling trip list cache load; interrupt = {}", interrupt);
        // A cancelled load only logs in onCancel. Its predicate stays set until the next reset or
        // completion.
        task.cancel(interrupt);
        task = null;
    }

    /**
     * Gets a single shopping trip with the specified details. Previously-fetched trips in the
     * cache are used, if available. Otherwise, the full transaction is fetched from Fence.
     *
     * @param storeId         store marketplace ID
     * @param sessionId       session ID
     * @param purchaseId      purchase ID
     * @param callback        callback for successful and unsuccessful retrievals
     */
    public void getDetailedShoppingTrip(String storeId,
                                        String sessionId,
                                        String purchaseId,
                                        CancellableCallback<DetailedShoppingTrip> callback) {
        StricterMode.expectMainThread();
        TripIdentifier identifier = new TripIdentifier(storeId, null, sessionId, purchaseId);

        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod",
                "ReceiptDetailFetch");
        metricEvent.addString("MarketplaceID", storeId);
        metricEvent.addString("sessionId", sessionId);
        metricEvent.addString("purchaseId", purchaseId);
        // All three counters start at 0, so every event carries them and the hit and miss rates
        // can be averaged.
        metricEvent.addCounter("Cached", 0);
        metricEvent.addCounter("DiskCached", 0);
        metricEvent.addCounter("Prefetch", 0);

        DetailedShoppingTrip cachedTrip = tripDetailsCache.getIfPresent(identifier);
        // On a hit the callback runs synchronously, before this method returns. On a miss it runs
        // later, when the fetch completes.
        if (cachedTrip == null) {
            // Trip is not cached, kick off a new fetch
            if (pendingTripDetailTasks.containsKey(identifier)) {
                // Task already scheduled, register a new callback and return
                metricEvent.addCounter("Prefetch", 1.0);
                registerTripDetailCallback(identifier, callback);
            } else {
                fetchDetailedTrip(identifier, callback);
            }
        } else {
            if (tripDetailsCachedFromDisk.contains(identifier)) {
                metricEvent.addCounter("DiskCached", 1.0);
            }
            metricEvent.addCounter("Cached", 1.0);
            // Trip is cached, no need to fetch
            callback.onSuccess(cachedTrip);
        }
        metricsFactory.record(metricEvent);
    }

    /**
     * Adds the given trips to the cache and to the supplied builder, if new.
     *
     * @param trips the trips to attempt to add to the cache
     * @param listBuilder new trips are added to the supplied list builder
     * @return true if this was the first batch of items added, false otherwise
     */
    private boolean addTripsToCache(List<DetailedShoppingTrip> trips, ImmutableList.Builder<DetailedShoppingTrip> listBuilder) {
        StricterMode.expectMainThread();

        // This is computed before anything is added. Even an empty batch reports true while the
        // cache is still unloaded.
        boolean wasEmptyBeforeAdding = tripListCache == null || tripListCache.isEmpty();
        if (trips.isEmpty()) {
            return wasEmptyBeforeAdding;
        }

        LOGGER.debug("Adding {} trips to cache; {} existing trips.",
                trips.size(),
                tripListCache == null ? 0 : tripListCache.size());

        // Deduplication covers both trips already cached and repeats within this same batch.
        Set<TripIdentifier> uniqueTripMap = new HashSet<>();
        // The previous list of trips is copied so that clients (e.g. trip adapter) receive a change
        // event and regenerate models as a result.
        List<DetailedShoppingTrip> newListCopy = new ArrayList<>();

        // First check to see if this is the first batch of trips added to the cache
        // If not, capture tripIds to filter duplicates
        if (tripListCache != null) {
            // The previous list is copied rather than appended to, so a list handed out earlier by
            // getCachedTripList() keeps its old contents.
            newListCopy.addAll(tripListCache);
            for (DetailedShoppingTrip trip : tripListCache) {
                uniqueTripMap.add(TripIdentifier.from(trip));
            }
        }

        StringBuilder duplicateSessionIds = new StringBuilder();
        boolean hasDuplicateSessionIds = false;

        MetricEvent tripMetrics = metricsFactory.createMetricEvent("IhmRichard-prod",
                "TripCacheManager");
        tripMetrics.addCounter("RetrievedTrips", trips.size());
        tripMetrics.addCounter("AddedTrips", 0.0);
        tripMetrics.addCounter("DuplicateTrips", 0.0);

        // Add all trips leaving only unique
        for (DetailedShoppingTrip trip : trips) {
            // The first occurrence of an identifier wins, and later copies of it are counted as
            // duplicates and skipped.
            TripIdentifier tripId = TripIdentifier.from(trip);
            if (!uniqueTripMap.contains(tripId)) {
                uniqueTripMap.add(tripId);
                tripMetrics.addCounter("AddedTrips", 1.0);
                listBuilder.add(trip);
                cacheDetailedTrip(trip);
                newListCopy.add(trip);
            } else {
                LOGGER.warn("Ignoring trip since it is already in the cache: {}", tripId);
                tripMetrics.addCounter("DuplicateTrips", 1.0);

                // Record the duplicate session ID (if it's valid)
                if (!Strings.isNullOrEmpty(trip.getSessionId())) {
                    if (hasDuplicateSessionIds) {
                        duplicateSessionIds.append(',');
                    }
                    duplicateSessionIds.append(trip.getSessionId());
                    hasDuplicateSessionIds = true;
                }
            }
        }

        // Add duplicate session IDs (if applicable)
        if (hasDuplicateSessionIds) {
            tripMetrics.addString("sessionId", duplicateSessionIds.toString());
        }

        // Record metrics for trip cache manager
        metricsFactory.record(tripMetrics);

        // The list is swapped only after the metric is recorded. Readers never see a partially
        // built list.
        tripListCache = newListCopy;
        return wasEmptyBeforeAdding;
    }

    /**
     * Schedules a detailed trip fetch and associates any callbacks supplied.
     *
     * @param identifier trip identifier
     * @param callback   callback to fulfill, may be null for prefetches
     */
    private void fetchDetailedTrip(final TripIdentifier identifier,
                                   final CancellableCallback<DetailedShoppingTrip> callback) {
        StricterMode.expectMainThread();
        final boolean missingPurchaseId = Strings.isNullOrEmpty(identifier.getPurchaseId());

        MetricsHelper.recordCounter(metricsFactory, "TripCacheManager",
                "TripLoadMissingPurchaseId", missingPurchaseId ? 1.0 : 0.0);

        if (missingPurchaseId) {
            AndroidUtils.dCheck(LOGGER, "No purchase ID available when fetching trip details; failing request.");
            // Callback is null for prefetches restarted by reset(). Otherwise the failure is
            // reported synchronously, on the caller's thread, before this method returns.
            if (callback != null) {
                callback.onException(new NonRetryableException());
            }
            return;
        }

        // Callers check pendingTripDetailTasks first, so reaching this point means a duplicate
        // request. The new callback is not registered.
        if (pendingTripDetailTasks.get(identifier) != null) {
            // Should be caught by the caller
            AndroidUtils.dCheck(LOGGER,
                    "Fetch already in progress for session/purchase {}/{} in store {}; expected to be caught in caller",
                    identifier.getSessionId(),
                    identifier.getPurchaseId(),
                    identifier.getStoreId());
            return;
        }

        final CancellableCallback<DetailedShoppingTrip> responseCallback
                = new CancellableCallback<DetailedShoppingTrip>() {

            private final String requestCacheScope = cacheScope;

            @Override
            public void onSuccess(final DetailedShoppingTrip trip) {
                // A response from before a reset is dropped, but its callbacks stay registered.
                // reset() re-issues the fetch under the new scope, and that fetch's completion
                // delivers them.
                if (requestCacheScope == null || !requestCacheScope.equals(cacheScope)) {
                    LOGGER.debug("Dropping trip cache response for trip session {} since request scope {} doesn't match cache scope {}",
                            trip.getSessionId(),
                            requestCacheScope,
                            cacheScope);
                    return;
                }

                cacheDetailedTrip(trip);
                onTripDetailTaskCompleted(identifier, new CallbackHandler() {
                    @Override
                    public void executeCallback(CancellableCallback callback) {
                        callback.onSuccess(trip);
                    }
                });
            }

            @Override
            public void onException(final Exception exception) {
                if (requestCacheScope == null || !requestCacheScope.equals(cacheScope)) {
                    LOGGER.warn("Ignoring trip precache failure since request scope {} doesn't match cache scope {}",
                            requestCacheScope, cacheScope);
                    return;
                }

                LOGGER.error("Error loading trip details in scope {}, clear out the session callback",
                        requestCacheScope, exception);
                onTripDetailTaskCompleted(identifier, new CallbackHandler() {
                    @Override
                    public void executeCallback(CancellableCallback callback) {
                        callback.onException(exception);
                    }
                });
            }

            @Override
            public void onCancel() {
                LOGGER.debug("Action cancelled when getting trip details in scope {}, clear out the session callback",
                        requestCacheScope);

                onTripDetailTaskCompleted(identifier, new CallbackHandler() {
                    @Override
                    public void executeCallback(CancellableCallback callback) {
                        callback.onCancel();
                    }
                });
            }
        };

        PrefetchShoppingTripTask task = new PrefetchShoppingTripTask(fenceClient, identifier.getPurchaseId(),
                responseCallback);
        // The callback is registered before the task is scheduled, so a completion can never find
        // an empty callback list for a caller that asked.
        registerTripDetailCallback(identifier, callback);
        // Recording the task lets getDetailedShoppingTrip() attach later callers to this fetch
        // instead of starting a second one.
        pendingTripDetailTasks.put(identifier, task);
        taskScheduler.schedule(task);
    }

    private void onTripDetailTaskCompleted(TripIdentifier identifier, CallbackHandler handler) {
        StricterMode.expectMainThread();

        // Callbacks run in registration order. This list is absent if only a prefetch with no
        // caller was pending.
        List<CancellableCallback> callbacks = pendingTripDetailCallbacks.get(identifier);
        if (callbacks != null) {
            for (CancellableCallback callback : callbacks) {
                handler.executeCallback(callback);
            }
        }

        // The entries are removed only after every callback has run, so a callback that calls
        // getDetailedShoppingTrip() for the same trip joins nothing stale.
        deregisterTripDetailCallbacksAndTasks(identifier);
    }

    private void cacheDetailedTrip(DetailedShoppingTrip trip) {
        TripIdentifier identifier = TripIdentifier.from(trip);

        // A fresh copy replaces an entry that may have been loaded from disk.
        if (tripDetailsCache.getIfPresent(identifier) != null) {
            // The disk flag is cleared only when an entry already exists. A fresh network copy
            // then no longer counts as a disk hit.
            tripDetailsCachedFromDisk.remove(identifier);
        }
        tripDetailsCache.put(identifier, trip);
    }

    /**
     * Event listener for when the current receipt changes. Trips are reloaded if the app is in the
     * foreground.
     */
    @Subscribe
    public void onReceiptChanged(Events.ReceiptChangedEvent receiptChangedEvent) {
        // This subscriber uses the default thread mode and runs on the posting thread. The reload
        // and amend paths check for the main thread, so this event must be posted from it.
        if (visibleActivityListener.getVisibleActivity() == null) {
            LOGGER.debug("Ignoring receipt change since app is not in the foreground.");
        } else {
            LOGGER.debug("Reloading cached trip list due to ReceiptChangedEvent '{}'", receiptChangedEvent);
            if (receiptChangedEvent.updatedShoppingTrip == null) {
                reload();
            } else {
                amendTrip(receiptChangedEvent.updatedShoppingTrip);
            }
        }
    }

    /**
     * Reloads the cached trip list if a new shopping session was started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShoppingSessionStartEvent(Events.ShoppingSessionStartEvent shoppingSessionStartEvent) {
        if (visibleActivityListener.getVisibleActivity() == null) {
            LOGGER.debug("Ignoring shopping session start since app is not in the foreground.");
        } else {
            LOGGER.debug("Reloading cached trip list due to ShoppingSessionStartEvent '{}'", shoppingSessionStartEvent);
            reload();
        }
    }

    /**
     * Reloads the cached trip list if an EXIT or CILO push notification is received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushEvent(Events.PushEvent pushEvent) {
        // Matching ignores case, so "EXIT" and "exit" are handled the same.
        if ("exit".equalsIgnoreCase(pushEvent.action) || "cilo".equalsIgnoreCase(pushEvent.action)) {
            // Without a visible activity the in-flight load is not cancelled. Its result is
            // ignored anyway because reset() starts a new scope.
            if (visibleActivityListener.getVisibleActivity() == null) {
                // Reset in cases where user is shopping in the background
                reset(null);
                LOGGER.debug("Only resetting trip list cache on {} push event since app is not in the foreground.",
                        pushEvent.action);
            } else {
                LOGGER.debug("Reloading cached trip list due to '{}' notification", pushEvent.action);
                reload();
            }
        }
    }

    /**
     * Reloads the cached trip list if the user has written a customer review of the store.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomerReviewEvent(Events.CustomerReviewEvent customerReviewEvent) {
        if (visibleActivityListener.getVisibleActivity() == null) {
            LOGGER.debug("Ignoring customer review since app is not in the foreground.");
        } else {
            final String storeId = customerReviewEvent.getStoreId();
            final String sessionId = customerReviewEvent.getSessionId();
            final String purchaseId = customerReviewEvent.getPurchaseId();
            LOGGER.debug("Reloading cached trip list in response to CUSTOMER_REVIEW for store {}, session {}, purchase {}",
                    storeId,
                    sessionId,
                    purchaseId);
            reload();
        }
    }

    @Subscribe
    public void onBalancePaymentAttemptedEvent(Events.BalancePaymentAttemptedEvent balancePaymentAttemptedEvent) {
        if (visibleActivityListener.getVisibleActivity() == null) {
            LOGGER.debug("Ignoring balance payment since app is not in the foreground.");
        } else {
            LOGGER.debug("Reloading cached trip list due to BalancePaymentAttemptedEvent");
            reload();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthenticatedForegroundEvent(Events.AuthenticatedForegroundEvent authenticatedForegroundEvent) {
        LOGGER.debug("Ensuring cached trip list is populated due to AuthenticatedForegroundEvent");
        ensureCachePopulation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConnectedEvent(Events.NetworkConnectedEvent networkConnectedEvent) {
        LOGGER.debug("Ensuring cached trip list is populated due to NetworkConnectedEvent");
        ensureCachePopulation();
    }

    /**
     * Reloads the trip list after signing in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInEvent(Events.SignInEvent signInEvent) {
        LOGGER.debug("Reloading cached trip list due to SignInEvent");
        reload();
    }

    private void ensureCachePopulation() {
        StricterMode.expectMainThread();

        final boolean needsCachePopulation = tripListCache == null || tripListCache.isEmpty();
        // Both conditions hold only while no page with a next token has arrived, that is, before
        // or just after a reset. A partly loaded list is never restarted.
        final boolean cacheHasRoomForMorePages = paginationToken == null && !isExhausted;
        if (needsCachePopulation && cacheHasRoomForMorePages && !isLoadPending()) {
            // The disk load is scheduled before reload(), which invalidates the detail cache. The
            // disk result then checks emptiness again once it arrives.
            loadCachedTripsFromDisk();
            reload();
        }
    }

    /**
     * Resets the cache when a user signs out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutEvent(Events.SignOutEvent signOutEvent) {
        LOGGER.debug("Resetting cache due to signout event.");
        reset(null);
    }

    /**
     * Cancels the trip list load and resets the cache when the app is backgrounded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackgrounded(Events.BackgroundEvent backgroundEvent) {
        // The task is cancelled before the reset so isLoadPending() is false when the app returns.
        // The next foreground event can then start a fresh load.
        cancel(true);
        reset(null);
    }

    /**
     * Returns an unmodifiable view of the currently cached trip list.
     */
    public List<DetailedShoppingTrip> getCachedTripList() {
        // This is null until the first non-empty page arrives after a reset. The view reflects
        // amendTrip() edits but not later pages, because those replace the list.
        return tripListCache != null ? Collections.unmodifiableList(tripListCache) : null;
    }

    /**
     * @return active trip details cache
     */
    public Cache<TripIdentifier, DetailedShoppingTrip> getCachedTripDetails() {
        return tripDetailsCache;
    }

    public boolean isLoadPending() {
        // A cancelled or finished task no longer counts, even if the field has not yet been
        // cleared.
        return task != null && !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Resets internal cache state and starts a new cache scope, so that responses to requests
     * made before the reset are ignored. The given trips are put into the detailed trip cache.
     */
    protected void reset(List<DetailedShoppingTrip> cacheRestoreTrips) {
        StricterMode.expectMainThread();
        // Every reset gets a new random scope. Callbacks created earlier hold the old value and
        // drop their results.
        cacheScope = UUID.randomUUID().toString();
        LOGGER.debug("Resetting trip list cache. New cache scope = {}", cacheScope);

        paginationToken = null;
        isExhausted = false;
        tripListCache = null;
        tripDetailsCache.invalidateAll();
        tripDetailsCachedFromDisk.clear();

        final ImmutableList.Builder<TripIdentifier> tripIdentifierImmutableListBuilder = ImmutableList.builder();
        // The restored trips go into the detail cache only. The trip list itself stays null until
        // the next page arrives.
        if (cacheRestoreTrips != null) {
            for (DetailedShoppingTrip trip : cacheRestoreTrips) {
                final TripIdentifier identifier = TripIdentifier.from(trip);
                tripDetailsCache.put(identifier, trip);
                tripIdentifierImmutableListBuilder.add(identifier);
            }
        }

        final ImmutableList<TripIdentifier> retainIdentifiers = tripIdentifierImmutableListBuilder.build();
        // This must run after the detail cache is rebuilt, so restored trips are not fetched
        // again.
        restartPendingTripDetailTask(retainIdentifiers);
    }

    /**
     * Loads trips from the internal on-disk cache. They are only added if the memory cache is
     * still empty when loading completes.
     */
    private void loadCachedTripsFromDisk() {
        taskScheduler.schedule(new AsyncTask<Void, Void, Map<TripIdentifier, DetailedShoppingTrip>>() {
            @Override
            protected Map<TripIdentifier, DetailedShoppingTrip> doInBackground(Void... params) {
                Map<TripIdentifier, DetailedShoppingTrip> trips = new HashMap<>();
                synchronized (cacheDir) {
                    // The traversal holds the same lock as the disk writers, so it never reads a
                    // half-written file.
                    for (File file : Files.fileTraverser().breadthFirst(cacheDir)) {
                        try {
                            String contents = Files.toString(file, Charsets.UTF_8);
                            DetailedShoppingTrip trip = ObjectMappers.LAX_OBJECT_MAPPER.readValue(
                                    contents, DetailedShoppingTrip.class);
                            trips.put(TripIdentifier.from(trip), trip);

                            recordTripFileAge(file);
                        } catch (IOException e) {
                            LOGGER.warn("Could not load cached trip from disk.", e);
                        }
                        // Each file is deleted whether or not it parsed, so a disk entry is served
                        // at most once. A corrupt file cannot fail on every later load.
                        if (!file.delete()) {
                            LOGGER.warn("Could not delete trip {} from disk cache!", file.getName());
                        }
                    }
                }
                return trips;
            }

            @Override
            protected void onPostExecute(Map<TripIdentifier, DetailedShoppingTrip> trips) {
                // This runs after the reload that followed scheduling. The disk trips are used
                // only if no network data has reached the detail cache by then, so newer data is
                // never overwritten.
                if (tripDetailsCache.size() == 0) {
                    tripDetailsCache.putAll(trips);
                    tripDetailsCachedFromDisk.addAll(trips.keySet());
                }
            }
        }, TaskPriority.LOW);
    }

    private void recordTripFileAge(File file) {
        long lastModified = file.lastModified();
        MetricEvent event = metricsFactory.createMetricEvent("IhmRichard-prod",
                "TripCacheManager");
        event.addCounter("TripFromDiskAgeUnavailable", 0);

        // File.lastModified() gives 0 when the time cannot be read. That case is counted instead
        // of recording a bogus age.
        if (lastModified > 0) {
            MetricsHelper.recordTimer(metricsFactory, "TripCacheManager", "TripFromDiskAge",
                    System.currentTimeMillis() - lastModified);
        } else {
            event.addCounter("TripFromDiskAgeUnavailable", 1.0);
        }

        metricsFactory.record(event);
    }

    /**
     * Adds a callback that will be invoked when a trip fetch completes.
     *
     * @param identifier trip whose fetch result is delivered to the callback
     * @param callback   callback to register, may be null in cases of prefetches
     */
    private void registerTripDetailCallback(TripIdentifier identifier, CancellableCallback callback) {
        StricterMode.expectMainThread();
        // Null callbacks come from prefetches. No entry is made, so completion finds none to run.
        if (callback == null) {
            return;
        }

        List<CancellableCallback> callbacks = pendingTripDetailCallbacks.get(identifier);
        if (callbacks == null) {
            callbacks = new LinkedList<>();
        }

        callbacks.add(callback);
        pendingTripDetailCallbacks.put(identifier, callbacks);
    }

    private void deregisterTripDetailCallbacksAndTasks(TripIdentifier identifier) {
        StricterMode.expectMainThread();
        pendingTripDetailCallbacks.remove(identifier);
        pendingTripDetailTasks.remove(identifier);
    }

    /**
     * Clears the pending detailed trip tasks and re-issues the fetch for every trip that still has
     * callbacks waiting.
     *
     * @param retainIdentifiers identifiers already restored into the cache; their fetches are not
     *                          restarted
     */
    private void restartPendingTripDetailTask(List<TripIdentifier> retainIdentifiers) {
        StricterMode.expectMainThread();

        // Retain any tasks that were being held and re-issue their fetch
        // Note that this handles cases where there are multiple callbacks for the same identifier
        ImmutableSet.Builder<TripIdentifier> retainedIdentifiers = ImmutableSet.builder();
        // Identifiers restored into the detail cache by reset() are skipped. All others with
        // waiting callbacks are fetched again, and each is fetched once however many callbacks it
        // has.
        for (TripIdentifier identifier : pendingTripDetailCallbacks.keySet()) {
            if (!retainIdentifiers.contains(identifier)) {
                retainedIdentifiers.add(identifier);
            }
        }

        final Set<TripIdentifier> retry = retainedIdentifiers.build();
        // The task map is replaced rather than pruned, so the duplicate-fetch guard in
        // fetchDetailedTrip() does not block the re-issued fetches. Old tasks keep running, and
        // their results fail the scope check.
        pendingTripDetailTasks = new HashMap<>();

        for (TripIdentifier identifier : retry) {
            fetchDetailedTrip(identifier, null);
        }
    }

    /**
     * Returns the cache filename for the given trip. Note that two trips that have the same
     * store ID and purchase ID will be considered duplicates for storage.
     */
    private static String getCachedTripFilename(TripIdentifier identifier) {
        // Only store ID and purchase ID make up the name. For example, store "S1" and purchase
        // "P9" give "S1_P9", and a later trip with the same pair overwrites the file.
        return identifier.getStoreId() + "_" + identifier.getPurchaseId();
    }

    private void cacheTripToDisk(DetailedShoppingTrip trip) {
        StrictMode.noteSlowCall("Caching trip to disk.");
        synchronized (cacheDir) {
            // The directory is created lazily on the first write. If mkdirs() fails, the trip is
            // skipped rather than written elsewhere.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                LOGGER.warn("Could not create cache dir! Not caching trip to disk.");
            } else {
                final File file = new File(cacheDir, getCachedTripFilename(TripIdentifier.from(trip)));
                try {
                    String json = ObjectMappers.LAX_OBJECT_MAPPER.writeValueAsString(trip);
                    Files.write(json, file, Charsets.UTF_8);
                } catch (JsonProcessingException e) {
                    LOGGER.warn("Not caching trip to disk because trip could not be serialized.");
                } catch (IOException e) {
                    LOGGER.warn("Could not write trip to cache.", e);
                }
            }
        }
    }

    /**
     * Prefetches details for the given shopping trip. The detailed trip is fetched from the server
     * and attempted to be stored to disk. This operation is performed in the background without
     * user interaction.
     * <p>
     * If the app is currently in the foreground, caching the trip to disk is skipped.
     *
     * @param shoppingTrip The trip to prefetch info for
     * @param imagesToPrefetchCount the number of trip images to prefetch
     * @param imageWidth the width to prefetch images
     * @param imageHeight the height to prefetch images
     * @param callback optional callback to be executed on the UI thread indicating fetch success or failed. If
     *                 no callback is supplied, the caller will not be notified.
     */
    public void prefetchDetailedShoppingTrip(ShoppingTrip shoppingTrip,
                                             final int imagesToPrefetchCount,
                                             final int imageWidth,
                                             final int imageHeight,
                                             final Callback callback) {
        StricterMode.expectMainThread();
        getDetailedShoppingTrip(shoppingTrip.getStoreId(),
                shoppingTrip.getSessionId(),
                shoppingTrip.getPurchaseId(),
                new WorkerThreadCallback<>(taskScheduler, new CancellableCallback<DetailedShoppingTrip>() {

                    // One event per prefetch is recorded exactly once, on success, failure or
                    // cancel.
                    private final MetricEvent metricEvent = createMetricEvent();

                    private MetricEvent createMetricEvent() {
                        final MetricEvent metricEvent = metricsFactory.createConcurrentMetricEvent(
                                "IhmRichard-prod",
                                "TripPrefetch");
                        metricEvent.addCounter("CachedTripToDisk", 0.0);
                        metricEvent.addCounter("CachedTripToMemory", 0.0);
                        return metricEvent;
                    }

                    @Override
                    public void onSuccess(final DetailedShoppingTrip detailedTrip) {
                        metricEvent.addCounter("CachedTripToMemory", 1.0);
                        final boolean didPrefetchTripImages = TripUtils.prefetchTripImages(context,
                                taskScheduler,
                                detailedTrip,
                                imagesToPrefetchCount,
                                imageWidth,
                                imageHeight,
                                metricEvent);
                        metricEvent.addCounter("DidPrefetchTripImages", didPrefetchTripImages ? 1.0 : 0.0);

                        // The foreground check and the write happen under the disk lock, so they
                        // cannot interleave with a disk load that is reading and deleting files.
                        synchronized (cacheDir) {
                            // If the app is currently in the foreground, skip storing the trip details to disk
                            if (visibleActivityListener.getVisibleActivity() != null) {
                                LOGGER.debug("No need to cache trip {} to disk because app is in the foreground.", detailedTrip);
                            } else {
                                LOGGER.debug("Caching trip {} to disk.", detailedTrip);
                                cacheTripToDisk(detailedTrip);
                                metricEvent.addCounter("CachedTripToDisk", 1.0);
                            }
                        }

                        // Execute callback (if applicable)
                        if (callback != null) {
                            // The caller's callback always runs on the UI thread, whatever thread
                            // this handler runs on.
                            AndroidUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess();
                                }
                            });
                        }

                        metricsFactory.record(metricEvent);
                    }

                    @Override
                    public void onException(final Exception exception) {
                        LOGGER.warn("Not caching trip to disk because an error was encountered.", exception);

                        // Execute callback (if applicable)
                        if (callback != null) {
                            AndroidUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onException(exception);
                                }
                            });
                        }

                        metricsFactory.record(metricEvent);
                    }

                    @Override
                    public void onCancel() {
                        LOGGER.warn("Not caching trip to disk because fetch was cancelled.");
                        metricsFactory.record(metricEvent);
                    }
                }));
    }

    /**
     * Updates the given trip in the in-memory active trip cache. If possible, the in-memory active
     * trip list cache is supplied to any listeners via a {@link Events.TripListDataLoaded}.
     *
     * @param updatedShoppingTrip the trip to update in the in-memory active trip cache and
     *                            also broadcast to any listeners through an event
     */
    private void amendTrip(DetailedShoppingTrip updatedShoppingTrip) {
        StricterMode.expectMainThread();
        final TripIdentifier id = TripIdentifier.from(updatedShoppingTrip);
        // The detail cache is updated even when the trip is not in the loaded list.
        tripDetailsCache.put(id, updatedShoppingTrip);

        if (tripListCache == null) {
            return;
        }

        for (int i = 0; i < tripListCache.size(); i++) {
            // If this is the trip that was updated, replace its model in the list but leave the rest alone
            if (id.equals(TripIdentifier.from(tripListCache.get(i)))) {
                // Only the first matching entry is replaced. addTripsToCache() keeps identifiers
                // unique, so there is at most one.
                tripListCache.set(i, updatedShoppingTrip);
                break;
            }
        }

        // Post the first page of trips
        List<DetailedShoppingTrip> sublist = tripListCache.subList(0, Math.min(12, tripListCache.size()));
        // The first 12 trips are reposted, matching the minimum-count predicate, with
        // wasEmptyBeforeAdding set to true so listeners rebuild from the start. This is posted
        // even if no entry matched.
        eventBus.post(new Events.TripListDataLoaded(sublist, true));
    }

    /**
     * Lets one completion path run success, error or cancel across every registered callback.
     */
    private interface CallbackHandler {
        void executeCallback(CancellableCallback callback);
    }
}
