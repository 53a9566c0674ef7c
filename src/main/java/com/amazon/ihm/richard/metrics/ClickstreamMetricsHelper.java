package com.amazon.ihm.richard.metrics;

import android.content.Context;

import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointType;
import com.amazon.client.metrics.MetricsException;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.UsageInfo;
import com.amazon.ihm.richard.stores.StoresCacheManager;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for adding metrics.
 *
 */
public class ClickstreamMetricsHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClickstreamMetricsHelper.class);

    /**
     * Longer page IDs are still recorded; they are only reported through dCheck, as are page types
     * over 80 characters.
     */
    public static final int MAX_PAGE_ID_LENGTH = 20;

    private final MetricsFactory metricsFactory;
    private final StoresCacheManager storesCacheManager;
    private final String appVersion;

    public ClickstreamMetricsHelper(final Context context, final MetricsFactory metricsFactory,
                                    final StoresCacheManager storesCacheManager) {
        this.metricsFactory = Preconditions.checkNotNull(metricsFactory);
        this.appVersion = AndroidUtils.getAppVersionMetric(context);
        this.storesCacheManager = Preconditions.checkNotNull(storesCacheManager);
    }

    /**
     * Create clickstream metric event with app general info like appVersion set as subPageType.
     *
     * @param pageType page type.
     * @param pageId page ID.
     * @return metric event for given page type and ID
     */
    public ClickStreamMetricsEvent createAppEvent(final String pageType, final String pageId) {
        // No ref tag is set, and the source is just the page type.
        return createAppEvent(pageType, pageId, null, false);
    }

    /**
     * Create clickstream metric event with app general info like appVersion set as subPageType.
     *
     * @param pageType page type.
     * @param pageId page ID.
     * @param refTag new ref tag.
     * @param includePageIdInSource if true, the event source will include page ID if exists.
     * @return clickstream metric event for given page type and ID
     */
    public ClickStreamMetricsEvent createAppEvent(final String pageType, final String pageId, final String refTag,
                                                  final boolean includePageIdInSource) {
        if (pageType.length() > 80) {
            AndroidUtils.dCheck(LOGGER, "Page type is too long: " + pageType);
        }
        if (pageId != null && pageId.length() > MAX_PAGE_ID_LENGTH) {
            AndroidUtils.dCheck(LOGGER, "Page ID is too long: " + pageId);
        }
        // The app version goes into the sub page type. The tab ID is the preferred store at the
        // moment the event is created.
        final UsageInfo usageInfo = new UsageInfo(pageType, "pageHit", "IHM-DT",
                "Android")
                .setPageAction("Open")
                .setSubPageType(appVersion)
                .setTabID(storesCacheManager.getPreferredStoreId());
        // An empty page ID leaves PageTypeID unset. The source check below only tests for null, so
        // an empty ID with includePageIdInSource still gives a source like "Home_".
        if (!Strings.isNullOrEmpty(pageId)) {
            usageInfo.setPageTypeID(pageId);
        }
        // For example, "Home" with page ID "deals" and includePageIdInSource set gives the source
        // "Home_deals".
        String source = pageType;
        if (includePageIdInSource && pageId != null) {
            source += "_" + pageId;
        }
        return createClickStreamMetricEvent(source, refTag, usageInfo);
    }

    public String getAppVersionMetric() {
        return this.appVersion;
    }

    /**
     * Logs an app usage event for the given page and ID
     *
     * @param pageType page type.
     * @param pageId page ID.
     */
    public void logAppEvent(final String pageType, final String pageId) {
        logAppEvent(pageType, pageId, null, false);
    }

    /**
     * Logs an app usage event for the given page and ID.
     *
     * @param pageType page type.
     * @param pageId page ID.
     * @param refTag new ref tag.
     * @param includePageIdInSource if true, the event source will include page ID if exists.
     */
    public void logAppEvent(final String pageType, final String pageId, final String refTag,
                            final boolean includePageIdInSource) {
        final ClickStreamMetricsEvent appEvent = createAppEvent(pageType, pageId, refTag, includePageIdInSource);
        this.metricsFactory.record(appEvent);
    }

    /**
     * Here the page ID is used directly as the event source.
     */
    public void logRefMarker(final String pageId, final String refTag, final UsageInfo usageInfo) {
        final ClickStreamMetricsEvent appEvent = createClickStreamMetricEvent(pageId, refTag, usageInfo);
        this.metricsFactory.record(appEvent);
    }

    /**
     * Add usage info and record the metric event.
     */
    public void logClickstreamMetric(final String pageId, final UsageInfo usageInfo) {
        // Records the event with no ref tag.
        final ClickStreamMetricsEvent appEvent = createClickStreamMetricEvent(pageId, null, usageInfo);
        this.metricsFactory.record(appEvent);
    }

    /**
     * Record the given clickstream metric event.
     */
    @Deprecated
    public void recordClickstreamMetricEvent(final ClickStreamMetricsEvent clickstreamMetricsEvent) {
        metricsFactory.record(clickstreamMetricsEvent);
    }

    /**
     * Add usage info and usage counter all in one place.
     */
    public ClickStreamMetricsEvent createClickStreamMetricEvent(final String source,
                                                                final String refTag,
                                                                final UsageInfo usageInfo) {
        // Every event built by this class passes through this ref-tag check, including those with
        // a null ref tag.
        MetricsHelper.checkRefTag(refTag);
        final String program = "IhmRichard-prod";
        final ClickStreamMetricsEvent clickStreamMetricEvent =
                metricsFactory.createClickStreamMetricEvent(program, source);
        // Only a non-empty ref tag adds a counter and a "ref-override" data point. A null or empty
        // ref tag leaves both out.
        if (!Strings.isNullOrEmpty(refTag)) {
            clickStreamMetricEvent.incrementCounter(refTag, 1);
            addDataPoint(clickStreamMetricEvent, refTag);
        }
        setUsageInfo(clickStreamMetricEvent, usageInfo);
        return clickStreamMetricEvent;
    }

    /**
     * If adding the data point fails, the error is logged and the event is still returned and
     * recorded, just without the data point.
     */
    private void addDataPoint(final ClickStreamMetricsEvent metric, final String refTag) {
        final DataPoint dataPoint = new DataPoint("ref-override", refTag, 1, DataPointType.CK);
        try {
            metric.addDataPoint(dataPoint);
        } catch (MetricsException exception) {
            LOGGER.error("Error adding reftag counter to metric event for {}.", refTag, exception);
        }
    }

    /**
     * A null UsageInfo leaves the event without usage info instead of failing.
     */
    private void setUsageInfo(final ClickStreamMetricsEvent clickStreamMetricEvent, final UsageInfo usageInfo) {
        if (null != usageInfo) {
            clickStreamMetricEvent.setUsageInfo(usageInfo);
        }
    }

}
