/*
 * Caches scheduled merch widgets fetched from the fence client, keyed by store id, page type, page
 * id and slot, and warms that cache for the app home page. The constructor registers the instance
 * on the event bus. Sign-in and authenticated-foreground events empty the cache and then prefetch,
 * while a preferred-store change prefetches without emptying it. Prefetching goes through
 * getScheduledContent, which serves cached slots and fetches the rest in a single call. clear and
 * getScheduledContent are synchronized on the instance, so they never interleave.
 */
package com.amazon.ihm.richard.merch;

import android.os.StrictMode;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetScheduledContentInput;
import com.amazon.ihm.fence.GetScheduledContentOutput;
import com.amazon.ihm.fence.Widget;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.amazon.ihm.richard.stores.StoresCacheManager;
import com.amazon.ihm.richard.util.FeatureHelper;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache manager component for merch.
 *
 * This component is responsible for:
 * 1. Prefetching app home merch content on prefetch events.
 * 2. Caching merch content.
 */
public class MerchCacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MerchCacheManager.class);

    public static final String APP_HOME_PAGE_ID = "app-home";

    /**
     * A null value means the slot was fetched and came back empty; such a slot still counts as
     * cached.
     */
    private final Map<CacheKey, Widget> cachedWidgets;
    private final StoresCacheManager storesCacheManager;
    private final FenceClient fenceClient;
    private final FeatureManager featureManager;
    private final MetricsFactory metricsFactory;
    private final DebugSettingsPreferences debugSettingsPreferences;

    public MerchCacheManager(FenceClient fenceClient, EventBus eventBus,
                             FeatureManager featureManager, DebugSettingsPreferences debugSettingsPreferences,
                             MetricsFactory metricsFactory, StoresCacheManager storesCacheManager) {
        this.fenceClient = fenceClient;
        this.featureManager = featureManager;
        this.debugSettingsPreferences = debugSettingsPreferences;
        this.metricsFactory = metricsFactory;
        this.storesCacheManager = storesCacheManager;
        cachedWidgets = new HashMap<>();
        // Registration comes last, after every field is set, because asynchronous handlers may run
        // on other threads as soon as the instance is registered.
        eventBus.register(this);
    }


    //-------------------------------------------------------------------------
    // Event handlers
    //-------------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAuthenticatedForegroundEvent(Events.AuthenticatedForegroundEvent event) {
        // ASYNC mode makes EventBus run this handler on a background thread, so the blocking
        // prefetch below stays off the main thread; noteSlowCall marks the call for StrictMode.
        StrictMode.noteSlowCall("This must be done in a worker thread!");
        // Emptying the cache first means content cached before the app returned to the foreground
        // is not served again.
        clear();
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "MerchCacheManager");
        // The counter is set to 0 up front so the event carries it even when merch is off, and 1
        // is added only when a prefetch runs.
        metricEvent.addCounter("Prefetch", 0);
        if (FeatureHelper.isMerchEnabled(featureManager, debugSettingsPreferences)) {
            LOGGER.debug("Fetching scheduled content because of authenticated app foreground.");
            prefetchAppHomeScheduledContent();
            metricEvent.addCounter("Prefetch", 1);
        }
        metricsFactory.record(metricEvent);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSignInEvent(Events.SignInEvent event) {
        StrictMode.noteSlowCall("This must be done in a worker thread!");
        // Keys hold no user information, so without this clear, widgets cached before sign-in
        // would be served under the same keys afterwards.
        clear();
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "MerchCacheManager");
        metricEvent.addCounter("Prefetch", 0);
        if (FeatureHelper.isMerchEnabled(featureManager, debugSettingsPreferences)) {
            LOGGER.debug("Fetching scheduled content because of sign in event.");
            prefetchAppHomeScheduledContent();
            metricEvent.addCounter("Prefetch", 1);
        }
        metricsFactory.record(metricEvent);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPreferredStoreChangedEvent(Events.PreferredStoreChangedEvent event) {
        StrictMode.noteSlowCall("This must be done in a worker thread!");
        // There is no clear here: keys include the store id, so entries for the old store are
        // simply not hit while the new store's content is fetched.
        if (FeatureHelper.isMerchEnabled(featureManager, debugSettingsPreferences)) {
            LOGGER.debug("Prefetching scheduled content because of preferred store changed event: {}",
                event.getStoreId());
            prefetchAppHomeScheduledContent();
        }
    }


    //-------------------------------------------------------------------------
    // Service operations
    //-------------------------------------------------------------------------

    private void prefetchAppHomeScheduledContent() {
        StrictMode.noteSlowCall("This must be done in a worker thread!");
        // Without a preferred store nothing is fetched. The returned map is discarded, because the
        // filled cache entries are the useful result.
        final String storeId = storesCacheManager.getPreferredStoreId();
        if (storeId != null) {
            getScheduledContent(storeId, "BROWSE", APP_HOME_PAGE_ID, MerchFragment.ALL_SLOTS);
        }
    }


    //-------------------------------------------------------------------------
    // Service operations
    //-------------------------------------------------------------------------

    public synchronized void clear() {
        this.cachedWidgets.clear();
    }

    /**
     * Returns the widgets for the given slots, keyed by slot and omitting slots with no widget.
     * Example: with slots a, b and c, where a is cached with a widget, b is cached as null and c
     * is not cached, one fetch is made for [c]; if the response lacks c, null is stored for c and
     * the result holds only a. The lock is held across the network call. Each slot name should
     * appear once, because ImmutableMap.Builder rejects a repeated key at build time.
     */
    public synchronized Map<String, Widget> getScheduledContent(
        String storeId, String pageType, String pageId, Collection<String> slots) {
        StrictMode.noteSlowCall("MerchCacheManager getScheduledContent must be called from a worker thread!");
        final MetricEvent metricEvent =
                metricsFactory.createMetricEvent("IhmRichard-prod", "MerchCacheManagerFetch");
        metricEvent.addCounter("Cached", 0.0);
        metricEvent.startTimer("Time");

        final ImmutableMap.Builder<String, Widget> widgets = ImmutableMap.builder();
        final List<String> slotsToFetch = new ArrayList<>();
        for (String slot : slots) {
            final CacheKey cacheKey = getCacheKey(storeId, pageType, pageId, slot);
            if (cachedWidgets.containsKey(cacheKey)) {
                final Widget widget = cachedWidgets.get(cacheKey);
                if (widget != null) {
                    widgets.put(slot, widget);
                }
            } else {
                slotsToFetch.add(slot);
            }
        }
        // When every slot was cached, no call is made and Cached is raised to 1; a call that had
        // to fetch anything leaves it at 0.
        if (slotsToFetch.isEmpty()) {
            metricEvent.stopTimer("Time");
            metricEvent.addCounter("Cached", 1.0);
            metricsFactory.record(metricEvent);
            return widgets.build();
        }

        final GetScheduledContentOutput getScheduledContentOutput =
            fenceClient.newGetScheduledContentCall().call(
                new GetScheduledContentInput(storeId, pageType, pageId, slotsToFetch));
        final Map<String, Widget> newWidgets = getScheduledContentOutput.getWidgets();

        for (String slot : slotsToFetch){
            final CacheKey cacheKey = getCacheKey(storeId, pageType, pageId, slot);
            final Widget widget = newWidgets.get(slot);
            // Slots the response left out are stored as null, so later calls do not request them
            // again until clear runs.
            cachedWidgets.put(cacheKey, newWidgets.get(slot));
            if (widget != null) {
                widgets.put(slot, widget);
            }
        }
        metricEvent.stopTimer("Time");
        metricsFactory.record(metricEvent);
        return widgets.build();
    }


    //-------------------------------------------------------------------------
    // Convenience classes and methods
    //-------------------------------------------------------------------------

    private static CacheKey getCacheKey(String storeId, String pageType, String pageId, String slot) {
        return new CacheKey(storeId, pageType, pageId, slot);
    }

    /**
     * Value key for the cache: two keys match when all four strings match. Objects.equal and
     * Objects.hashCode allow null in any field.
     */
    private static final class CacheKey {

        private final String storeId;
        private final String pageType;
        private final String pageId;
        private final String slot;

        private CacheKey(String storeId, String pageType, String pageId, String slot) {
            this.storeId = storeId;
            this.pageType = pageType;
            this.pageId = pageId;
            this.slot = slot;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CacheKey)) {
                return false;
            }
            CacheKey that = (CacheKey)obj;
            return Objects.equal(this.storeId, that.storeId) &&
                   Objects.equal(this.pageType, that.pageType) &&
                   Objects.equal(this.pageId, that.pageId) &&
                   Objects.equal(this.slot, that.slot);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(storeId, pageType, pageId, slot);
        }


    }
}
