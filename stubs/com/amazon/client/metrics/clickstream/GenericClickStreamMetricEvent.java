// Stand-in for the metrics client's GenericClickStreamMetricEvent (com.amazon.client.metrics.clickstream, not served by any registry): a weblab trigger event.
package com.amazon.client.metrics.clickstream;

import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.MetricEventType;

/**
 * A clickstream event that records which treatment of a weblab was triggered.
 */
public class GenericClickStreamMetricEvent extends ClickStreamMetricsEvent {

    public GenericClickStreamMetricEvent(final String program, final String source, final String weblab,
                                         final String treatment) {
        super(program, source, MetricEventType.AGGREGATING);
        addString("Weblab", weblab);
        addString("Treatment", treatment);
    }
}
