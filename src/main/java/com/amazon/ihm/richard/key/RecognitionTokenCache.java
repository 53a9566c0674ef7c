/*
 * Caches a recognition token in SharedPreferences along with the device time it was stored, and
 * treats the token as gone once it is older than a lifetime taken from the feature manager. get
 * checks staleness first and clears both entries when the token is stale, so a stale token is
 * never returned. All public methods are synchronized on the instance, so the check-then-read in
 * get cannot interleave with set or invalidate.
 */
package com.amazon.ihm.richard.key;

import android.content.SharedPreferences;

import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.util.EntryCache;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecognitionTokenCache implements EntryCache<String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecognitionTokenCache.class);

    private final SharedPreferences sharedPreferences;
    private final FeatureManager featureManager;

    public RecognitionTokenCache(final SharedPreferences sharedPreferences,
                                 final FeatureManager featureManager) {
        this.sharedPreferences = sharedPreferences;
        this.featureManager = featureManager;
    }

    @Override
    public synchronized void set(String token) {
        // Uses the device clock, the same clock isCacheStale measures age against.
        long currentTime = DateTime.now().getMillis();
        sharedPreferences.edit()
                .putString("RecognitionToken", token)
                .putLong("RecognitionTokenCacheTime", currentTime)
                .apply();
    }

    @Override
    public synchronized Optional<String> get() {
        if (isCacheStale()) {
            invalidate();
        }
        String token = sharedPreferences.getString("RecognitionToken", null);
        if (token == null) {
            return Optional.absent();
        }
        return Optional.of(token);
    }

    @Override
    public synchronized void invalidate() {
        sharedPreferences.edit()
                .remove("RecognitionToken")
                .remove("RecognitionTokenCacheTime")
                .apply();
    }
    
    private boolean isCacheStale() {
        final long currentTimeMillis = DateTime.now().getMillis();
        final long cacheTime = sharedPreferences.getLong("RecognitionTokenCacheTime", -1L);
        // A missing time reads as -1 and counts as stale. Age is truncated to whole seconds and
        // compared with strict greater-than: with a lifetime of 300, an age of 300,999 ms gives
        // 300 and is still fresh, while 301,000 ms gives 301 and is stale.
        return cacheTime == -1L
                || TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis - cacheTime)
                > FeatureHelper.getRecognitionTokenCacheLifetimeSec(featureManager);
    }
}
