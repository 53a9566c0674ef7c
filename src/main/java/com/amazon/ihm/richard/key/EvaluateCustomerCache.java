package com.amazon.ihm.richard.key;

import android.content.SharedPreferences;
import android.os.StrictMode;

import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.util.EntryCache;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Caches the allowed entry result of evaluating the customer.
 * Results and timestamps are stored in shared preferences.
 */
public class EvaluateCustomerCache implements EntryCache<Boolean> {
    private static final String ALLOWED_ENTRY_CACHE_KEY = "AllowedEntryCache";
    private static final String EVALUATE_CUSTOMER_CACHE_TIME_KEY = "EvaluateCustomerCacheTime";

    private final SharedPreferences sharedPreferences;
    private final FeatureManager featureManager;

    public EvaluateCustomerCache(final SharedPreferences sharedPreferences,
                                 final FeatureManager featureManager) {
        this.sharedPreferences = sharedPreferences;
        this.featureManager = featureManager;
    }

    /**
     * Set cache entry
     */
    @Override
    public synchronized void set(final Boolean cacheEntry) {
        // The timestamp uses the wall clock. Changing the device time can make an entry look
        // fresher or older than it is.
        long now = DateTime.now().getMillis();
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sharedPreferences
                .edit()
                .putBoolean(ALLOWED_ENTRY_CACHE_KEY, cacheEntry)
                .putLong(EVALUATE_CUSTOMER_CACHE_TIME_KEY, now)
                .apply();
    }

    /**
     * @return entry in the cache if not stale
     */
    @Override
    public synchronized Optional<Boolean> get() {
        // This marks the read as a slow call for StrictMode, so it is reported when StrictMode
        // slow-call detection is on.
        StrictMode.noteSlowCall("Getting isAllowedEntry from shared preferences should not be done on main thread.");
        // A stale entry is removed before the read, so the read below falls back to its default of
        // false.
        if (isCacheStale()) {
            invalidate();
        }

        final boolean isAllowedEntry = sharedPreferences.getBoolean(ALLOWED_ENTRY_CACHE_KEY, false);

        // Only a cached isAllowedEntry=true is returned
        if (!isAllowedEntry) {
            // A cached false and a missing entry both return absent, so callers cannot tell a
            // cached denial from no entry.
            return Optional.absent();
        }

        return Optional.of(isAllowedEntry);
    }

    /**
     * Invalidates the cache
     */
    @Override
    public synchronized void invalidate() {
        sharedPreferences
                .edit()
                .remove(ALLOWED_ENTRY_CACHE_KEY)
                .remove(EVALUATE_CUSTOMER_CACHE_TIME_KEY)
                .apply();
    }

    /**
     * Determines if the cache is stale, based on the cache lifetime
     * configured by the feature helper.
     */
    private boolean isCacheStale() {
        final long now = DateTime.now().getMillis();
        Long cacheTime = getCacheTimeEpochMs();
        // A missing timestamp counts as stale. Example: with a lifetime of 3600, an entry
        // 3,700,000 ms old gives 3700 s, so it is stale. toSeconds truncates, so 3,600,999 ms
        // still counts as 3600 s and is not stale. A negative age, from the clock moving back, is
        // never stale.
        return cacheTime == null || TimeUnit
                .MILLISECONDS
                .toSeconds(now - cacheTime) > FeatureHelper.getEvaluateCustomerCacheLifetimeSec(featureManager);
    }

    /**
     * @return the epoch time of this cache entry.
     */
    public Long getCacheTimeEpochMs() {
        // -1 marks a missing timestamp, and any negative stored value is treated as missing too.
        long cacheTimeEpochMs = sharedPreferences.getLong(EVALUATE_CUSTOMER_CACHE_TIME_KEY, -1);
        return cacheTimeEpochMs >= 0 ? cacheTimeEpochMs : null;
    }

    /**
     * This returns, in milliseconds, the same lifetime that isCacheStale compares against seconds.
     */
    public long getExpirationTimeMs() {
        return TimeUnit.SECONDS.toMillis(FeatureHelper.getEvaluateCustomerCacheLifetimeSec(featureManager));
    }
}
