/*
 * Counts cache hits on a Guava LoadingCache while forwarding everything else to it unchanged. Each
 * of get, getUnchecked and apply first peeks at the delegate with getIfPresent, records a "Cached"
 * counter for hit or miss, and returns the cached value on a hit or loads through the forwarding
 * call on a miss. Other cache methods pass straight through to the delegate without recording
 * anything.
 */
package com.amazon.ihm.richard.util;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.google.common.base.Preconditions;
import com.google.common.cache.ForwardingLoadingCache;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

/**
 * Wraps a {@link LoadingCache} to provide a MetricsAwareCache
 *
 */
public class MetricsAwareLoadingCache<K, V> extends ForwardingLoadingCache<K, V> {

    private final LoadingCache<K, V> delegate;
    private final MetricsFactory metricsFactory;
    private final String metricsSourceName;


    /**
     * Constructor that takes an implementation of a {@link LoadingCache} delegate.
     *
     * @param delegateLoadingCache
     * @param metricsFactory
     * @param metricsSourceName
     */
    public MetricsAwareLoadingCache(final LoadingCache<K, V> delegateLoadingCache,
                                    final MetricsFactory metricsFactory,
                                    final String metricsSourceName) {
        // All three arguments are checked here, so a null throws at construction instead of at the
        // first lookup.
        this.delegate = Preconditions.checkNotNull(delegateLoadingCache);
        this.metricsFactory = Preconditions.checkNotNull(metricsFactory);
        this.metricsSourceName = Preconditions.checkNotNull(metricsSourceName);
    }

    @Override
    protected LoadingCache<K, V> delegate() {
        return delegate;
    }

    @Override
    public V get(K key) throws ExecutionException {
        // getIfPresent never triggers a load, so a miss is seen before super.get loads the value
        // through the delegate.
        V value = delegate.getIfPresent(key);
        recordCachedCounter(value != null);
        return value != null ? value : super.get(key);
    }

    @Override
    public V getUnchecked(K key) {
        V value = delegate.getIfPresent(key);
        recordCachedCounter(value != null);
        return value != null ? value : super.getUnchecked(key);
    }

    @Override
    public V apply(K key) {
        V value = delegate.getIfPresent(key);
        recordCachedCounter(value != null);
        return value != null ? value : super.apply(key);
    }

    /**
     * Each lookup adds 1.0 for a hit and 0.0 for a miss, so the sum over a period is the hit
     * count: 3 hits in 4 lookups sum to 3.0.
     */
    private void recordCachedCounter(boolean cacheHit) {
        MetricsHelper.recordCounter(metricsFactory, metricsSourceName, "Cached",
                cacheHit ? 1.0 : 0.0);
    }
}
