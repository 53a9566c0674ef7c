// Stand-in for the metrics client's ClickStreamMetricsEvent (com.amazon.client.metrics, not served by any registry): an event that also carries a page's usage info.
package com.amazon.client.metrics;

import com.amazon.client.metrics.clickstream.UsageInfo;

import java.util.List;
import java.util.UUID;

/**
 * A clickstream event: a {@link BasicMetricEvent} with the {@link UsageInfo} of the page it
 * describes and a request id of its own, which the app hands on with impressions.
 */
public class ClickStreamMetricsEvent extends BasicMetricEvent {
    private final String requestId = UUID.randomUUID().toString();
    private UsageInfo usageInfo;

    public ClickStreamMetricsEvent(final String program, final String source, final MetricEventType metricEventType) {
        super(program, source, metricEventType);
    }

    public synchronized void setUsageInfo(final UsageInfo usageInfo) {
        this.usageInfo = usageInfo;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The usage info, when set, comes last as a clickstream data point.
     */
    @Override
    public synchronized List<DataPoint> getAsDataPoints() {
        final List<DataPoint> dataPoints = super.getAsDataPoints();
        if (usageInfo != null) {
            dataPoints.add(new DataPoint("UsageInfo", usageInfo.toString(), 1, DataPointType.CK));
        }
        return dataPoints;
    }
}
