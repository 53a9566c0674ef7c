/*
 * Records when each trigger request was last added, keyed by session, customer, weblab and
 * treatment, so callers can skip repeats inside the filtering window read from global state.
 * addTriggerRequest stores the current time under the built key, and isCacheHit is true only while
 * that stored time is within the window.
 */
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Cache to de-duplicate trigger requests.
 * Keeps treatments that have been requested within the configured filtering duration.
 */
public class RequestFilterCache {

    private Map<String, Long> requestsMap = null;

    private String weblabClientIdentifier;

    /**
     * Constructor.
     *
     * @throws IllegalArgumentException if the client identifier is null or empty
     */
    public RequestFilterCache (final String weblabClientIdentifier) {
        if (weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("weblabClientIdentifier can't be null nor empty");
        }

        this.weblabClientIdentifier = weblabClientIdentifier;
        // The map is shared across calls, so every get and put goes through the synchronized
        // wrapper around the 500-entry LRUCache.
        requestsMap = Collections.synchronizedMap(new LRUCache<String, Long>(500));
    }

    private String createKey(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
            final TreatmentAssignment treatment) {

        // Parts are joined with no separator, and a null session or customer, or a null directed
        // id, adds nothing. The treatment must not be null.
        return (sessionInfo == null ? "" : sessionInfo.getSessionId())
                + (customerInfo == null ? "" : (customerInfo.getDirectedId() == null ? ""
                        : customerInfo.getDirectedId()))
                + treatment.getWeblabName() + treatment.getTreatment();
    }

    private boolean hasExpired(final Long requestTimestamp) {
        // Minutes become milliseconds, so 5 minutes gives 5 * 60 * 1000 = 300000.
        final int filteringDurationMillis = PlatformWeblabsGlobalState.getFilteringDurationInMinutes() * 60 * 1000;
        // The absolute difference means a stored time that lies in the future, for example after
        // the clock moved back, also counts as expired once it is more than the window away.
        return Math.abs(requestTimestamp - Calendar.getInstance().getTimeInMillis()) > filteringDurationMillis;
    }

    public boolean isCacheHit(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
            final TreatmentAssignment treatment) {
        final String key = createKey(sessionInfo, customerInfo, treatment);
        final Long lastSeenTimestamp = requestsMap.get(key);
        if (lastSeenTimestamp == null) {
            return false;
        }

        // An expired entry is reported as a miss but stays in the map until it is overwritten.
        return !hasExpired(lastSeenTimestamp);
    }

    public void addTriggerRequest(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
            final TreatmentAssignment treatment) {
        final String key = createKey(sessionInfo, customerInfo, treatment);
        // A repeated request overwrites the old timestamp, which restarts its window.
        requestsMap.put(key, Calendar.getInstance().getTimeInMillis());
        MobileWeblabMetricTask.logMetric("RequestFilterCacheAddTriggerRequest", weblabClientIdentifier);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Iterating the key set of a synchronized map requires holding the map's lock, or a
        // concurrent put could corrupt the loop.
        synchronized(requestsMap) {
            final Set<String> keySet = requestsMap.keySet();
            if (keySet.isEmpty()) {
                return "Empty map";
            }

            for (final String key : keySet) {
                sb.append(key).append(" ");
            }
        }

        return sb.toString();
    }
}
