/*
 * Gets the key a customer is shown, which is a recognition token plus an entry-permission result.
 * It draws on two persisted caches, an in-memory record of the last check-key call, and remote
 * check-key calls made through FenceClient with a public key from the signing key store. Blocking
 * callers enter through getKeyManagerOutput, which either serves the persisted values or calls
 * refreshKeyOutput. refreshKeyOutput is synchronized, reuses a recent in-memory result when its
 * timestamps allow, and otherwise calls check key and rewrites the caches. Event bus handlers
 * clear the persisted caches, the in-memory record or both, and can run on bus threads at the same
 * time as callers; the atomic fields and the volatile failure flag hold the state they share.
 */
package com.amazon.ihm.richard.key;

import android.content.SharedPreferences;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Pair;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.BlockedAtGateInfo;
import com.amazon.ihm.fence.CheckKeyInput;
import com.amazon.ihm.fence.CheckKeyOutput;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.MarkKeyShownInput;
import com.amazon.ihm.fence.MarkKeyShownOutput;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.EntryCache;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.amazon.ihm.richard.util.PrefetchingManager;
import com.amazon.ihm.richard.util.TaskCadence;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for dealing with manipulation and retrieval of key values.
 */
public class KeyManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyManager.class);

    // Time after which the cached key error value will be considered stale
    private static final long KEY_ERROR_EXPIRATION_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    private final FenceClient fenceClient;

    private final MetricsFactory metricsFactory;

    private final SigningKeyStore signingKeyStore;

    /**
     * Last check-key outcome kept in memory, with its request and response timestamps. It holds a
     * null output when the call threw. It is replaced by cachePendingOutput and set to null by
     * resetCachedOutputCache.
     */
    private final AtomicReference<CachedCheckKeyResult> cachedOutput;

    /**
     * Timestamp of the latest in-memory invalidation. getValidCachedResult ignores any cached
     * result whose request time is at or below this value. It starts at -1, so a cached result
     * with a request time of zero or more is not rejected before the first invalidation.
     */
    private final AtomicLong lastCachedOutputInvalidationTime;

    /**
     * Holds the "pref_last_app_auth_fg" timestamp and the "customer_blocked_at_gate" flag, and is
     * also passed to both persisted caches.
     */
    private final SharedPreferences sharedPreferences;

    private final TaskScheduler taskScheduler;

    private final FeatureManager featureManager;

    /**
     * Set when a check-key call throws, and read by onNetworkConnectedEvent to decide whether to
     * retry. It is volatile because async bus handlers and caller threads both write it.
     */
    private volatile boolean checkKeyFailure;

    /**
     * Not final: newInstance replaces this cache, the token cache and the prefetching manager
     * through the private setters after the constructor has built defaults.
     */
    private EvaluateCustomerCache evaluateCustomerCache;

    private EntryCache<String> recognitionTokenCache;

    private KeyPrefetchingManager keyPrefetchingManager;

    private EventBus eventBus;

    /**
     * Builds default caches and a prefetching manager from the given collaborators, then registers
     * on the bus. Registration comes last so that no handler runs before every field is assigned.
     */
    public KeyManager(final FenceClient fenceClient, final MetricsFactory metricsFactory,
                      final SigningKeyStore signingKeyStore,
                      final SharedPreferences sharedPreferences,
                      final EventBus eventBus,
                      final TaskScheduler taskScheduler,
                      final FeatureManager featureManager) {
        this.fenceClient = fenceClient;
        this.metricsFactory = metricsFactory;
        this.signingKeyStore = signingKeyStore;
        this.cachedOutput = new AtomicReference<>(null);
        this.lastCachedOutputInvalidationTime = new AtomicLong(-1);
        this.sharedPreferences = sharedPreferences;
        this.taskScheduler = taskScheduler;
        this.featureManager = featureManager;

        this.evaluateCustomerCache = new EvaluateCustomerCache(sharedPreferences, featureManager);
        this.recognitionTokenCache = new RecognitionTokenCache(sharedPreferences, featureManager);
        // The prefetching manager gets this instance, so its tasks call back into this manager to
        // fetch keys.
        this.keyPrefetchingManager = new KeyPrefetchingManager(this, metricsFactory, taskScheduler, eventBus,
                "KeyPrefetch");

        this.eventBus = eventBus;
        // From this point the @Subscribe methods below can be invoked by the bus on its own
        // threads.
        eventBus.register(this);
    }

    /**
     * Builds an instance and then swaps in the given caches and prefetching manager. The
     * constructor has already registered the instance on the bus and built its own defaults, which
     * are discarded here.
     */
    static KeyManager newInstance(final FenceClient fenceClient, final MetricsFactory metricsFactory,
                                  final SigningKeyStore signingKeyStore,
                                  final SharedPreferences sharedPreferences,
                                  final EventBus eventBus,
                                  final EvaluateCustomerCache evaluateCustomerCache,
                                  final EntryCache<String> recognitionTokenCache,
                                  final KeyPrefetchingManager keyPrefetchingManager,
                                  final TaskScheduler taskScheduler,
                                  final FeatureManager featureManager) {
        final KeyManager manager = new KeyManager(fenceClient, metricsFactory, signingKeyStore, sharedPreferences,
            eventBus, taskScheduler, featureManager);
        manager.setEvaluateCustomerCache(evaluateCustomerCache);
        manager.setRecognitionTokenCache(recognitionTokenCache);
        manager.setKeyPrefetchingManager(keyPrefetchingManager);
        return manager;
    }

    /**
     * Decides whether the in-memory check-key result can answer a request made at
     * requestTransitionId. It rejects the result if it was invalidated at or after its request
     * time, if it responded before the request was made, or if the stored call failed. For
     * example, a result with request time 100 and response time 120 serves a request at 110 but
     * not one at 130, and an invalidation at 105 rejects it. A usable result is returned paired
     * with its request time; otherwise the method returns null.
     */
    private Pair<CheckKeyOutput, Long> getValidCachedResult(final long requestTransitionId, final MetricEvent metricEvent) {
        // Each counter is first written as 0 so that every event carries all five keys, and the
        // branch taken below overwrites one of them with 1.
        metricEvent.addCounter("InMemoryCacheUsed", 0);
        metricEvent.addCounter("InMemoryCachePresent", 0);
        metricEvent.addCounter("InMemoryCacheInvalidated", 0);
        metricEvent.addCounter("InMemoryCacheTooOld", 0);
        metricEvent.addCounter("InMemoryCacheWasException", 0);

        CheckKeyOutput checkKeyOutput;

        LOGGER.debug("Checking for cached CheckKeyOutput.");
        final CachedCheckKeyResult cachedResult = cachedOutput.get();
        if (cachedResult == null) {
            LOGGER.debug("No cache present.");
            return null;
        } else {
            metricEvent.addCounter("InMemoryCachePresent", 1);
        }

        // An invalidation timestamp equal to the request time also counts, so an invalidation made
        // in the same tick as the request still wins.
        if (lastCachedOutputInvalidationTime.get() >= cachedResult.getRequestTime()) {
            LOGGER.debug("Cache invalidated since request time; not using cache.");
            metricEvent.addCounter("InMemoryCacheInvalidated", 1);
            checkKeyOutput = null;
        } else if (requestTransitionId > cachedResult.getResponseTime()) {
            LOGGER.debug("Cached response too old; not using cache. (request {} > response {})",
                    requestTransitionId, cachedResult.getResponseTime());
            metricEvent.addCounter("InMemoryCacheTooOld", 1);
            checkKeyOutput = null;
        } else if (cachedResult.getCheckKeyOutput() == null) {
            LOGGER.debug("Cached response was an error; not using cache.");
            metricEvent.addCounter("InMemoryCacheWasException", 1);
            checkKeyOutput = null;
        } else {
            LOGGER.debug("Returning cached check key output for request at {}.", requestTransitionId);
            metricEvent.addCounter("InMemoryCacheUsed", 1);
            checkKeyOutput = cachedResult.getCheckKeyOutput();
        }
        // The pair carries the cached request time rather than the caller's time, and
        // getKeyManagerOutput stores it as the output's request timestamp.
        return checkKeyOutput != null ? new Pair<>(checkKeyOutput, cachedResult.getRequestTime()) : null;
    }

    /**
     * @see #getCachedFreshKeyOutput(MetricEvent)
     */
    public KeyResult getCachedFreshKeyOutput() {
        return getCachedFreshKeyOutput(null);
    }

    /**
     * Tries to fetch a cached keyResult, and checks if it is still fresh according to the
     * {@link #KEY_ERROR_EXPIRATION_MS}.
     * @param metricEvent for logging program occurrences
     * @return a KeyResult that can be used to display the key. If the cached data is too old
     *         it will return `null`
     */
    public KeyResult getCachedFreshKeyOutput(final MetricEvent metricEvent) {
        // Only the elapsed-realtime age of the entry is checked here.
        // lastCachedOutputInvalidationTime is not consulted, so an entry invalidated by
        // invalidatePendingOutput can still be returned while it is under a minute old.
        final CachedCheckKeyResult cachedResult = cachedOutput.get();
        // Stale once more than KEY_ERROR_EXPIRATION_MS (60000 ms) of elapsed realtime has passed
        // since caching. For example, an entry cached at 5000 ms is still fresh at 65000 ms and
        // stale at 65001 ms.
        final boolean keyErrorTooOld = cachedResult != null
                && SystemClock.elapsedRealtime()
                > cachedResult.getElapsedRealtimeCacheTime() + KEY_ERROR_EXPIRATION_MS;

        final CheckKeyOutput cachedCheckKeyOutput = cachedResult != null ? cachedResult.getCheckKeyOutput() : null;
        // The metric event is optional here; the no-argument overload passes null, so the counters
        // are skipped.
        if (metricEvent != null) {
            metricEvent.addCounter("KeyErrorCachePopulated", cachedCheckKeyOutput != null ? 1 : 0);
            metricEvent.addCounter("KeyErrorCacheTooOld", keyErrorTooOld ? 1 : 0);
        }

        if (keyErrorTooOld || cachedCheckKeyOutput == null) {
            return null;
        } else {
            return new KeyResult(cachedCheckKeyOutput);
        }
    }

    /**
     * Passes the cached KeyResult to the callback if it is fresh enough, calls checkKey otherwise
     * @param metricEvent
     * @param callback receives the KeyResult
     */
    public void getFreshKeyOutput(final MetricEvent metricEvent, final CancellableCallback<KeyResult> callback) {
        // metricEvent must be non-null on this path, because counters are added to it directly
        // below.
        final KeyResult freshKey = getCachedFreshKeyOutput(metricEvent);
        if (freshKey != null) {
            metricEvent.addCounter("KeyErrorFromCache", 1);
            // A fresh cached key reaches the callback synchronously on the calling thread.
            // Otherwise the callback is handed to the prefetching manager, which calls it later.
            callback.onSuccess(freshKey);
        } else {
            metricEvent.addCounter("KeyErrorFromCache", 0);
            // Passes false so a check-key call is not forced, unlike fetch, which lets the caller
            // choose.
            keyPrefetchingManager.fetch(metricEvent, callback, false);
        }
    }

    /**
     * Fetches new checkKey in background and populates caches (for recognition token, evaluate
     * customer)
     * @param metricEvent
     * @param forceCheckKey if true, checkKey will be called anyway even if token is in cache
     */
    public void fetch(final MetricEvent metricEvent, final CancellableCallback<KeyResult> callback,
                                        final boolean forceCheckKey) {
        keyPrefetchingManager.fetch(metricEvent, callback, forceCheckKey);
    }

    public KeyManagerOutput getKeyManagerOutput(final MetricEvent metricEvent, final boolean forceRefresh)
            throws SigningKeyStoreException {
        // Always posts a key-cache invalidation event if the refresh finds an invalid key. The
        // timeout variant below passes false instead.
        return getKeyManagerOutput(metricEvent, forceRefresh, true);
    }


    public KeyManagerOutput getKeyManagerOutputWithCxTimeout(final MetricEvent metricEvent)
            throws SigningKeyStoreException {
        // This is a synchronous blocking call and should only be done on a background thread.
        StrictMode.noteSlowCall("Calling check key should not be done on main thread.");

        // Without a cached token there is nothing to fall back to on timeout, so the call runs
        // inline on this thread with no time limit.
        final Optional<String> cachedRecognitionToken = recognitionTokenCache.get();
        if (!cachedRecognitionToken.isPresent()){
            return getKeyManagerOutput(metricEvent, false, false);
        }

        try {
            // Runs the same non-posting refresh on the scheduler at HIGH priority so the wait
            // below can be bounded.
            final FutureTask<KeyManagerOutput> task = new FutureTask<>(new Callable<KeyManagerOutput>() {
                @Override
                public KeyManagerOutput call() throws Exception {
                    return getKeyManagerOutput(metricEvent, false, false);
                }
            });
            taskScheduler.schedule(task, TaskPriority.HIGH);
            metricEvent.addCounter("Timeout", 0);
            // Using a blocking call with timeout to ensure we can intercept the timeout
            return task.get(FeatureHelper.getKeyCxTimeoutMs(featureManager), TimeUnit.MILLISECONDS);

        } catch (final InterruptedException | ExecutionException e) {
            Throwables.throwIfUnchecked(e);
            // Unwraps a SigningKeyStoreException thrown inside the task so callers see the same
            // checked exception as the inline path. Any other cause, or an interrupt, is rethrown
            // wrapped in a RuntimeException.
            if (e.getCause() instanceof SigningKeyStoreException) {
                throw (SigningKeyStoreException)e.getCause();
            }
            throw new RuntimeException(e);
        } catch (final TimeoutException e) {
            // Timeout, we should return cached token.
            LOGGER.debug("Timeout checking key, will return cached token.", e);
            // The fallback output carries only the cached token, with no error or gate info, and
            // is flagged true like every cached output in this class.
            final KeyResult keyResult = new KeyResult(cachedRecognitionToken.get(), null, false, null);
            final KeyManagerOutput fallbackOutput = new KeyManagerOutput(keyResult, true);
            metricEvent.addCounter("Timeout", 1);
            return fallbackOutput;
        }
    }

    /**
     * Checks the cache and fetches a new recognition token & evaluates entry permission from the
     * server if necessary. Caches the recognition token & entry permission value returned by the
     * server.
     *
     * This is blocking, so shouldn't be called on the main thread
     */
    public KeyManagerOutput getKeyManagerOutput(final MetricEvent metricEvent, final boolean forceRefresh,
                                                final boolean postRecognitionTokenRefreshEvent)
            throws SigningKeyStoreException {
        // This is a synchronous blocking call and should only be done on a background thread.
        StrictMode.noteSlowCall("Calling check key should not be done on main thread.");
        final Optional<Boolean> cachedEvaluateCustomerResult = evaluateCustomerCache.get();
        final Optional<String> cachedRecognitionToken = recognitionTokenCache.get();
        // The cache is usable only when both the entry-permission result and the token are
        // present. If either is missing, a refresh is forced below.
        final boolean cachedValuesAvailable = cachedEvaluateCustomerResult.isPresent() && cachedRecognitionToken.isPresent();
        metricEvent.addCounter("KeyForcedRefreshWithCacheAvailable", cachedValuesAvailable && forceRefresh ? 1 : 0);
        KeyManagerOutput keyManagerOutput = null;
        metricEvent.addCounter("Fallback", 0);

        // A cached false result only records the counter here. It still counts as present in
        // cachedValuesAvailable above, so on its own it does not trigger a refresh.
        if (cachedEvaluateCustomerResult.isPresent() && !cachedEvaluateCustomerResult.get()) {
            AndroidUtils.dCheck(LOGGER, "We should not be caching an evaluate customer result" +
                    " that does not allow entry, enabling force refresh.");
            metricEvent.addCounter("EvaluateCustomerCachedNegativeResult", 1);
        } else {
            metricEvent.addCounter("EvaluateCustomerCachedNegativeResult", 0);
        }

        if (cachedEvaluateCustomerResult.isPresent()) {
            final Long cacheTimestamp = evaluateCustomerCache.getCacheTimeEpochMs();
            if (cacheTimestamp != null) {
                // Age is wall-clock now minus the stored epoch time. Expires-in is the configured
                // expiration minus that age, so it goes negative once the entry is past its
                // expiration. For example, an expiration of 3600000 ms and an age of 600000 ms
                // give 3000000 ms.
                final long cacheAge = DateTime.now().getMillis() - cacheTimestamp;
                metricEvent.addTimer("EvaluateCustomerCacheAge", cacheAge);
                final long nextExpiration = evaluateCustomerCache.getExpirationTimeMs() - cacheAge;
                metricEvent.addTimer("EvaluateCustomerCacheExpiresIn", nextExpiration);
            }
        }

        if (forceRefresh || !cachedValuesAvailable) {
            // forceRefresh ignores the cache
            final Long performCheckKeyTime = AndroidUtils.monotonicallyIncreasingTimestamp();
            try {
                LOGGER.debug("Key not cached, or ignoring cache; refreshing key at {}", performCheckKeyTime);
                final Pair<CheckKeyOutput, Long> refreshed =
                        refreshKeyOutput(metricEvent, postRecognitionTokenRefreshEvent, performCheckKeyTime);
                final CheckKeyOutput checkKeyOutput = refreshed.first;
                final KeyResult keyResult = new KeyResult(checkKeyOutput.getRecognitionToken(),
                        checkKeyOutput.getError(), checkKeyOutput.isZdaPerformed(),
                        checkKeyOutput.getBlockedAtGateInfo());
                // false marks a result fresh from the server. Every cached or fallback output in
                // this class passes true.
                keyManagerOutput = new KeyManagerOutput(keyResult, false);
                keyManagerOutput.setRequestTimestamp(refreshed.second);
                metricEvent.addCounter("Cached", 0);
            } catch (final Exception e) {
                // Any failure, including SigningKeyStoreException and runtime errors, falls back
                // to the cached token when there is one. The rethrow below compiles under the
                // throws clause because the try body can throw only SigningKeyStoreException or
                // unchecked exceptions.
                if (cachedRecognitionToken.isPresent()) {
                    LOGGER.debug("Error checking key, will show key using cached token.", e);
                    final KeyResult keyResult = new KeyResult(cachedRecognitionToken.get(), null,
                            false, null);
                    final KeyManagerOutput fallbackOutput =
                            new KeyManagerOutput(keyResult, true);
                    metricEvent.addCounter("Cached", 1);
                    metricEvent.addCounter("Fallback", 1);
                    keyManagerOutput = fallbackOutput;
                } else {
                    throw e;
                }
            }

        } else {
            // Always true here, since this branch runs only when forceRefresh is false and
            // cachedValuesAvailable is true. So this method either returns a non-null output or
            // throws.
            if (cachedValuesAvailable) {
                LOGGER.debug("Found cached key values, returning from cache");
                final KeyResult keyResult = new KeyResult(cachedRecognitionToken.get(), null,
                        false, null);
                keyManagerOutput = new KeyManagerOutput(keyResult, true);
                metricEvent.addCounter("Cached", 1);
            }
        }
        return keyManagerOutput;
    }

    /**
     * Calls checkKey (unless a valid in-memory result exists for the request time), updates the
     * caches and returns the output together with its request timestamp.
     */
    private synchronized Pair<CheckKeyOutput, Long> refreshKeyOutput(final MetricEvent metricEvent,
                                                             final boolean postRecognitionTokenRefreshEvent,
                                                             final Long requestTimestamp)
            throws SigningKeyStoreException {
        StrictMode.noteSlowCall("Getting a CheckKeyOutput remotely should not be done" +
                " on main thread.");

        // A null timestamp skips the in-memory result and always calls the server. The recursive
        // retry and the network-reconnect refresh pass null.
        if (requestTimestamp != null) {
            final Pair<CheckKeyOutput, Long> cachedResponse = getValidCachedResult(requestTimestamp, metricEvent);
            if (cachedResponse != null) {
                return cachedResponse;
            }
        }

        // This may delete and regenerate the signing key pair, and that invalidates the caches
        // before the token is read on the next line.
        final String publicSigningKey = getRefreshedPublicSigningKey(metricEvent);
        LOGGER.debug("Using cached recognition token if available");
        // Read after the possible invalidation above, so a key reset sends a null token instead of
        // the old one.
        final Optional<String> recognitionToken = recognitionTokenCache.get();
        CheckKeyInput subsequentInput = new CheckKeyInput(publicSigningKey,
                recognitionToken.isPresent() ? recognitionToken.get() : null);

        // Taken before the remote call and stored as the cached result's request time. A later
        // invalidation therefore rejects the result whenever it happens at or after this moment,
        // even if the response arrives afterwards.
        Long responseTimestamp = AndroidUtils.monotonicallyIncreasingTimestamp();

        try {
            CheckKeyOutput checkKeyOutput = fenceClient.newCheckKeyCall()
                    .addAttachment(metricEvent)
                    .call(subsequentInput);
            if (checkKeyOutput.getError() != null) {
                // A server error clears both persisted caches. The posted event, if any, carries
                // the time of this request.
                invalidateKeyCache(postRecognitionTokenRefreshEvent, responseTimestamp);
            } else if (checkKeyOutput.getRecognitionToken() != null) {
                // The token is cached and the blocked-at-gate preference updated. The boolean
                // returned by updateCustomerBlockedAtGateState is not used on this path.
                cacheValues(checkKeyOutput);
                updateCustomerBlockedAtGateState(checkKeyOutput.getBlockedAtGateInfo());

            } else {
                // recognition token was null, this is not a valid key to display.
                LOGGER.debug("Invalid key, will invalidate caches and rerun checkKey with null recognition token");
                invalidateKeyCache(postRecognitionTokenRefreshEvent, responseTimestamp);
                // The caches were just cleared, so the retry sends a null token. Its null
                // timestamp forces a real call, and its result and timestamp replace this
                // attempt's.
                final Pair<CheckKeyOutput, Long> response = refreshKeyOutput(metricEvent, postRecognitionTokenRefreshEvent, null);
                checkKeyOutput = response.first;
                responseTimestamp = response.second;
            }
            // Records the successful outcome in memory so that callers waiting on the lock can
            // reuse it.
            cachePendingOutput(responseTimestamp, checkKeyOutput, null);
            return new Pair<>(checkKeyOutput, responseTimestamp);
        } catch (final Exception e) {
            // Cache the failure, remember it for a retry on network change and rethrow
            cachePendingOutput(responseTimestamp, null, e);
            // The failure is stored with a null output, which getValidCachedResult reports as an
            // error and skips. The flag lets the next network-connected event retry.
            checkKeyFailure = true;
            // Rethrown as is; only SigningKeyStoreException or unchecked exceptions can reach
            // here, which matches the throws clause.
            throw e;
        }
    }


    /**
     * requestTime is the timestamp taken before the remote call, and responseTime is taken now,
     * after the call returned or threw.
     */
    private void cachePendingOutput(final long requestTime, final CheckKeyOutput checkKeyOutput, final Exception error) {
        final long responseTime = AndroidUtils.monotonicallyIncreasingTimestamp();
        LOGGER.debug("Caching pending output requested at {}, responded at {}", requestTime, responseTime);
        cachedOutput.set(new CachedCheckKeyResult(requestTime, responseTime, checkKeyOutput, error));
    }

    /**
     * Only moves the invalidation watermark; cachedOutput is left in place. getValidCachedResult
     * stops using the entry, but getCachedFreshKeyOutput still can.
     */
    private void invalidatePendingOutput() {
        final long currentTime = AndroidUtils.monotonicallyIncreasingTimestamp();
        LOGGER.debug("Marking pending cache invalid as of {}", currentTime);
        lastCachedOutputInvalidationTime.set(currentTime);
    }

    /**
     * Mark the recognitionToken as shown.
     */
    public void markKeyShown(final String recognitionToken) {
        // A new metric event per call, recorded in the finally block whether the call succeeds,
        // finds the key invalid, or throws.
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "KeyShown");
        metricEvent.addCounter("MarkedInvalidKeyShown", 0);
        try {
            LOGGER.debug("Marking key shown.");
            final MarkKeyShownInput markKeyShownInput = new MarkKeyShownInput(recognitionToken);
            final MarkKeyShownOutput markKeyShownOutput = fenceClient.newMarkKeyShownCall()
                    .addAttachment(metricEvent)
                    .call(markKeyShownInput);

            // An invalid key clears the persisted caches, posts an invalidation event, and rejects
            // the in-memory result, so the token is not served again.
            if (!markKeyShownOutput.isKeyValid()) {
                LOGGER.info("Invalidating key due to invalid response from markKeyShown.");
                // Clear the key cache here to avoid showing a recognition token we are not
                // allowed to show.
                metricEvent.addCounter("MarkedInvalidKeyShown", 1);
                invalidateKeyCache(true, null);
                invalidatePendingOutput();
            } else {
                // Even when the key is valid, a change in blocked-at-gate state in either
                // direction invalidates everything so the next key reflects the new state.
                if (updateCustomerBlockedAtGateState(markKeyShownOutput.getBlockedAtGateInfo())) {
                    invalidateKeyCache(true, null);
                    invalidatePendingOutput();
                }
            }
        } catch (final Exception e) {
            // Failures are logged and swallowed, so callers never see an exception from marking a
            // key shown.
            LOGGER.error("Error marking key shown.", e);
        } finally {
            metricsFactory.record(metricEvent);
        }
    }

    /**
     * Clears both persisted caches and records a metric for each call. The bus event is posted
     * only when requested, and its timestamp is null for every caller here except
     * refreshKeyOutput.
     */
    private void invalidateKeyCache(final boolean postRecognitionTokenRefreshEvent, final Long responseTimestamp) {
        LOGGER.debug("Invalidating key caches for recognition token and evaluate customer.");
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "KeyCacheInvalidation");
        metricEvent.addCounter("Count", 1);
        metricsFactory.record(metricEvent);

        recognitionTokenCache.invalidate();
        evaluateCustomerCache.invalidate();
        if (!postRecognitionTokenRefreshEvent) {
            LOGGER.debug("Not emitting invalidate cache event");
            return;
        }
        eventBus.post(new Events.KeyCacheInvalidationEvent(responseTimestamp));
    }

    /**
     * Keeps the cached token but drops the entry-permission result. The next getKeyManagerOutput
     * then finds cachedValuesAvailable false and refreshes. The in-memory result is also rejected,
     * so that refresh calls the server.
     */
    private void invalidateEvaluateCustomerCache() {
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod",
                "EvaluateCustomerCacheInvalidation");
        metricEvent.addCounter("Count", 1);
        metricsFactory.record(metricEvent);

        evaluateCustomerCache.invalidate();
        invalidatePendingOutput();
    }

    /**
     * Chooses how often background work runs from the whole days since the last authenticated
     * foreground. The day count is truncated, and both thresholds are strict. For example, with
     * relax after 7 and disable after 30, 7 days stays AGGRESSIVE, 10 days is RELAXED and 31 days
     * is DISABLED.
     */
    public TaskCadence getBackgroundTaskCadence() {
        final DateTime lastAuthenticatedForegroundTime = getLastAuthenticatedForegroundTime();
        final long inactiveForDays;
        if (lastAuthenticatedForegroundTime == null) {
            // with no record of when we were last opened, assume we were opened recently
            inactiveForDays = 0L;
        } else {
            inactiveForDays = TimeUnit.MILLISECONDS.toDays(DateTime.now().getMillis() - lastAuthenticatedForegroundTime.getMillis());
        }
        // The disable threshold is checked first, so it takes precedence when both thresholds are
        // exceeded.
        if (inactiveForDays > FeatureHelper.getBackgroundTaskDisableAfterInactivityDays(featureManager)) {
            return TaskCadence.DISABLED;
        } else if (inactiveForDays > FeatureHelper.getBackgroundTaskRelaxAfterInactivityDays(featureManager)) {
            return TaskCadence.RELAXED;
        } else {
            return TaskCadence.AGGRESSIVE;
        }
    }

    private DateTime getLastAuthenticatedForegroundTime() {
        // -1 is the sentinel for a time that was never stored.
        final long timeMs = sharedPreferences.getLong("pref_last_app_auth_fg", -1);
        return timeMs == -1 ? null : new DateTime(timeMs);
    }

    /**
     * ASYNC delivery runs this on a bus background thread, where the blocking refresh below is
     * allowed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAuthenticatedForegroundEvent(final Events.AuthenticatedForegroundEvent event) {
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "KeyOnAuthenticatedForeground");

        // The timestamp is stored before the refresh, so the cadence sees the foreground even if
        // the refresh fails.
        sharedPreferences.edit()
                .putLong("pref_last_app_auth_fg", DateTime.now().getMillis())
                .apply();

        try {
            // refresh the key and the (shared) cache (for example evaluate customer)
            getKeyManagerOutput(metricEvent, true);
        } catch (final SigningKeyStoreException e) {
            // Only SigningKeyStoreException is caught. Runtime exceptions go back to the bus, but
            // the metric is still recorded in the finally block.
            LOGGER.error("Encountered exception on authenticated foreground event", e);
        } finally {
            metricsFactory.record(metricEvent);
        }
    }

    /**
     * Invalidates the CheckKey caches when the push reports a payment issue, so that a new key
     * gets generated.
     * @param push
     */
    @Subscribe
    public void onPushEvent(Events.PushEvent push) {
        // The constant is compared first, so a null action is ignored without throwing.
        if (!"payment_issue".equals(push.action)) {
            return;
        }
        LOGGER.debug("Invalidating key cache for failed payment notification.");
        invalidateKeyCache(true, null);
    }

    @Subscribe
    public void onSignOutEvent(Events.SignOutEvent signOutEvent) {
        LOGGER.debug("Received SignOutEvent, invalidating key cache");
        // Sign-out clears the persisted caches without posting an event and also drops the
        // in-memory result and the failure flag.
        invalidateKeyCache(false, null);
        resetCachedOutputCache();
    }

    /**
     * Unlike invalidatePendingOutput, this removes the cached entry itself, so
     * getCachedFreshKeyOutput also returns null afterwards. It resets the watermark to 0 and
     * clears the retry flag.
     */
    private void resetCachedOutputCache() {
        cachedOutput.set(null);
        lastCachedOutputInvalidationTime.set(0);
        checkKeyFailure = false;
    }

    @Subscribe
    public void onEntryBlockedEvent(Events.EntryBlockedEvent blockedEvent) {
        LOGGER.debug("Received EntryBlockedEvent, invalidating key cache");
        invalidateKeyCache(true, null);
    }

    @Subscribe
    public void onSignInEvent(Events.SignInEvent event) {
        LOGGER.debug("Received SignInEvent, invalidating in-memory cache");
        // Sign-in, foreground and balance-payment events clear only the in-memory state; the
        // persisted token and permission caches stay.
        resetCachedOutputCache();
    }

    @Subscribe
    public void onForegroundEvent(Events.ForegroundEvent event) {
        LOGGER.debug("Received ForegroundEvent, invalidating in-memory cache");
        resetCachedOutputCache();
    }

    /**
     * Delivered on the main thread, which is acceptable here because resetting the in-memory state
     * does not block.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalancePaymentAttemptedEvent(Events.BalancePaymentAttemptedEvent event) {
        resetCachedOutputCache();
    }

    @Subscribe
    public void onPaymentConfigurationUpdateEvent(Events.PaymentConfigurationUpdateEvent event) {
        LOGGER.debug("Received PaymentConfigurationUpdateEvent, invalidating evaluate customer cache");
        // A payment configuration change affects only the entry-permission result, so the token
        // cache is kept.
        invalidateEvaluateCustomerCache();
    }

    /**
     * resetPublicKey posts this event. Under the default delivery mode the handler runs on the
     * posting thread, so the caches are cleared before the new key pair is generated.
     */
    @Subscribe
    public void onPublicKeyResetEvent(Events.PublicKeyResetEvent event) {
        LOGGER.debug("Received PublicKeyResetEvent, invalidating key cache");
        // Whether other subscribers hear of the invalidation depends on the flag the reset was
        // posted with.
        invalidateKeyCache(event.notifyKeyToRefresh, null);
        invalidatePendingOutput();
    }

    @Subscribe
    public void onBackgroundEvent(Events.BackgroundEvent event) {
        LOGGER.debug("Received BackgroundEvent, reset checkKeyFailure flag");
        // Clearing the flag here means a reconnect while the app is backgrounded does not trigger
        // a refresh.
        checkKeyFailure = false;
    }

    /**
     * ASYNC delivery keeps the blocking refreshKeyOutput call off the posting thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onNetworkConnectedEvent(Events.NetworkConnectedEvent event) {
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "KeyNetworkChangeRefresh");
        metricEvent.addCounter("Count", 1);
        try {
            metricEvent.addCounter("OnNetworkConnectRefreshRequired", checkKeyFailure ? 1 : 0);
            if (!checkKeyFailure) {
                LOGGER.debug("Network change event detected but last check key call was not a failure");
                return;
            }
            // The flag is cleared before the retry; if the retry throws, refreshKeyOutput sets it
            // again so the next reconnect retries too.
            checkKeyFailure = false;
            // A null timestamp bypasses the in-memory result and forces a server call.
            // Invalidations found during it post events.
            refreshKeyOutput(metricEvent, true, null);
        } catch (final Exception e) {
            LOGGER.error("Failure to refresh key output", e);
        } finally {
            metricsFactory.record(metricEvent);
        }
    }

    /**
     * Writes a successful check-key output into the persisted caches. It posts a
     * ForceKeyRefreshEvent only when a previously cached token is replaced by a different one; a
     * first token or an unchanged token posts nothing.
     */
    private void cacheValues(final CheckKeyOutput checkKeyOutput) {
        final String newToken = checkKeyOutput.getRecognitionToken();
        if (newToken == null && checkKeyOutput.getError() == null) {
            AndroidUtils.dCheck(LOGGER, "At least one of recognition token and evaluate customer error should be non-null");
        }

        final Optional<String> oldToken = recognitionTokenCache.get();
        final boolean emitForceKeyRefreshEvent = checkKeyOutput.getRecognitionToken() != null
          && oldToken.isPresent() && !checkKeyOutput.getRecognitionToken().equals(oldToken.get());

        if (checkKeyOutput.getRecognitionToken() != null) {
            recognitionTokenCache.set(checkKeyOutput.getRecognitionToken());
        }

        // Entry is cached as allowed only when there is neither an error nor blocked-at-gate info.
        // Otherwise the previous permission value is left as it was.
        if (checkKeyOutput.getError() == null && checkKeyOutput.getBlockedAtGateInfo() == null) {
            evaluateCustomerCache.set(true);
        }
        // The event is posted after both caches are written, so subscribers that read them see the
        // new token.
        if (emitForceKeyRefreshEvent) {
            eventBus.post(new Events.ForceKeyRefreshEvent());
        }
    }

    private void setEvaluateCustomerCache(EvaluateCustomerCache evaluateCustomerCache) {
        this.evaluateCustomerCache = evaluateCustomerCache;
    }

    private void setRecognitionTokenCache(EntryCache<String> recognitionTokenCache) {
        this.recognitionTokenCache = recognitionTokenCache;
    }

    private void setKeyPrefetchingManager(KeyPrefetchingManager keyPrefetchingManager) {
        this.keyPrefetchingManager = keyPrefetchingManager;
    }

    /**
     * Any exception while reading the key pair, not only SigningKeyStoreException, leads to
     * regenerating it. If regeneration itself throws, that exception propagates to the caller.
     */
    String getRefreshedPublicSigningKey(final MetricEvent metricEvent) throws SigningKeyStoreException {
        String publicSigningKey;
        try {
            publicSigningKey = getPublicSigningKey();
            metricEvent.addCounter("KeystoreSigningException", 0);
        } catch (final Exception e) {
            // Something went wrong with the key pair; re-create it and invalidate the key cache.
            LOGGER.error("Refresh of public signing key failure, deleting and regenerating new " +
                    "key pair and invalidating key cache");
            publicSigningKey = resetPublicKey(true);
            // resetPublicKey has already invalidated through its event handler; these calls
            // invalidate again and always post the invalidation event.
            invalidateKeyCache(true, null);
            invalidatePendingOutput();
            metricEvent.addCounter("KeystoreSigningException", 1);
        }

        return publicSigningKey;
    }

    String getPublicSigningKey() throws SigningKeyStoreException {
        // NO_WRAP produces a single line of Base64 with no line breaks, which is the form sent in
        // CheckKeyInput.
        return Base64.encodeToString(signingKeyStore.getKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Deletes and regenerates the signing key pair.
     * @param notifyKeyToRefresh should refresh token cache
     */
    public String resetPublicKey(final boolean notifyKeyToRefresh) throws SigningKeyStoreException {
        // Delete, notify, then generate: subscribers run between the delete and the generate.
        // getPublicSigningKey then reads the new pair.
        signingKeyStore.deleteKeyPair();
        eventBus.post(new Events.PublicKeyResetEvent(notifyKeyToRefresh));
        signingKeyStore.generateKeyPair();
        return getPublicSigningKey();
    }

    /**
     * @param blockedAtGateInfo is null if the user is not blocked.
     * @return true if customer_blocked_at_gate preference was updated, false if it was not updated.
     */
    private boolean updateCustomerBlockedAtGateState(BlockedAtGateInfo blockedAtGateInfo) {
        // Reports only state transitions. For example, null info while the stored flag is false
        // returns false, and non-null info while it is false stores true and returns true.
        final boolean currentlyBlocked = sharedPreferences.getBoolean("customer_blocked_at_gate", false);
        final boolean shouldBlock = blockedAtGateInfo != null;
        if (!currentlyBlocked && shouldBlock) {
            recordCustomerBlockedAtGateEvent(true);
            return true;
        }
        if (currentlyBlocked && !shouldBlock) {
            recordCustomerBlockedAtGateEvent(false);
            return true;
        }
        return false;
    }

    private void recordCustomerBlockedAtGateEvent(boolean newState) {
        // apply() writes asynchronously; the in-memory preferences reflect the new value at once,
        // so the next call compares against it.
        sharedPreferences.edit().putBoolean("customer_blocked_at_gate", newState).apply();
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod",
                newState ? "BlockedAtGateMessageShown" : "BlockedAtGateMessageHidden");
        metricEvent.addCounter("Count", 1);
        metricsFactory.record(metricEvent);
    }

    /**
     * Connects the generic prefetching machinery to key fetching. Each task it creates calls back
     * into the owning KeyManager.
     */
    static class KeyPrefetchingManager extends PrefetchingManager<KeyResult> {

        private final KeyManager keyManager;

        public KeyPrefetchingManager(final KeyManager keyManager, final MetricsFactory metricsFactory,
                                     final TaskScheduler taskScheduler,
                                     final EventBus eventBus, final String metricsName) {
            super(metricsFactory, taskScheduler, eventBus, metricsName);
            this.keyManager = keyManager;
        }

        @Override
        protected KeyUpdateTask newTask(final CancellableCallback callback, final MetricEvent metricEvent) {
            // The callback is passed in its raw form, so its result type is not checked here.
            return new KeyUpdateTask(keyManager, callback, metricEvent);
        }
    }

}
