/*
 * Holds at most one value in a Guava cache under one fixed key, and the cache drops it a set time
 * after each write. A stored null is wrapped as absent, so get cannot tell a stored null from an
 * expired or empty cache.
 */
package com.amazon.ihm.richard.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic single entry cache that can be configured with an expiration time.
 *
 */
public class InMemorySingleEntryCache<Value> implements EntryCache<Value> {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemorySingleEntryCache.class);

    /**
     * Values are wrapped in Optional because Guava caches do not accept null values.
     */
    private final Cache<String, Optional<Value>> cache;

    /**
     * Initialize a cache.
     *
     * @param expireAfterWriteMillis Expiration interval for value.
     */
    public InMemorySingleEntryCache(long expireAfterWriteMillis) {
        super();

        cache = CacheBuilder.newBuilder()
                            .maximumSize(1)
                            .expireAfterWrite(expireAfterWriteMillis, TimeUnit.MILLISECONDS)
                            .build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(@Nullable Value value) {
        cache.put("CACHE_KEY", Optional.fromNullable(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public Optional<Value> get() {
        Optional<Value> value = cache.getIfPresent("CACHE_KEY");
        // getIfPresent returns null when the entry was never set, has expired or was invalidated;
        // mapping that to absent means callers never receive null.
        return value == null ? Optional.absent() : value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidate() {
        cache.invalidateAll();
    }
}
