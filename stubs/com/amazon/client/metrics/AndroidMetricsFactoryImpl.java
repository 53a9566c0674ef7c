// Stand-in for the metrics client's AndroidMetricsFactoryImpl (com.amazon.client.metrics, not served by any registry): creates events and writes recorded ones to the log; nothing is uploaded.
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.clickstream.GenericClickStreamMetricEvent;
import com.amazon.client.metrics.transport.OAuthHelper;

import java.util.UUID;

/**
 * The process-wide {@link MetricsFactory}. Recording an event writes its program, source,
 * priority, channel and data points to the log under the tag "Metrics"; nothing leaves the
 * device. The device settings given through the static setters are written with each event.
 */
public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "Metrics";

    private static AndroidMetricsFactoryImpl instance;

    private static volatile OAuthHelper oAuthHelper;
    private static volatile String deviceType;
    private static volatile String deviceId;
    private static volatile String preferredMarketplace;

    /** One metrics session per process. */
    private final String sessionId = UUID.randomUUID().toString();

    private AndroidMetricsFactoryImpl() {
    }

    public static synchronized MetricsFactory getInstance(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (instance == null) {
            instance = new AndroidMetricsFactoryImpl();
        }
        return instance;
    }

    /** Kept for an upload; the stand-in uploads nothing, so the token is never asked for. */
    public static void setOAuthHelper(final Context context, final OAuthHelper helper) {
        oAuthHelper = helper;
    }

    /**
     * In this stub each static setter ignores its context argument and only stores the value in a
     * static field. record then writes that field into every log line.
     */
    public static void setDeviceType(final Context context, final String type) {
        deviceType = type;
    }

    public static void setDeviceId(final Context context, final String id) {
        deviceId = id;
    }

    public static void setPreferredMarketplace(final Context context, final String marketplace) {
        preferredMarketplace = marketplace;
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source) {
        return createMetricEvent(program, source, MetricEventType.AGGREGATING, false);
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source,
                                         final MetricEventType eventType) {
        return createMetricEvent(program, source, eventType, false);
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source,
                                         final MetricEventType eventType, final boolean isCounted) {
        // In this stub isCounted is ignored and every plain event is a BasicMetricEvent. The
        // concurrent variants return the same kind of event, because that class synchronizes its
        // methods.
        return new BasicMetricEvent(program, source, eventType);
    }

    /** Every event of the stand-in is safe to fill from several threads. */
    @Override
    public MetricEvent createConcurrentMetricEvent(final String program, final String source) {
        return createMetricEvent(program, source);
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(final String program, final String source,
                                                   final MetricEventType eventType) {
        return createMetricEvent(program, source, eventType);
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(final String program, final String source,
                                                   final MetricEventType eventType, final boolean isCounted) {
        return createMetricEvent(program, source, eventType, isCounted);
    }

    @Override
    public ClickStreamMetricsEvent createClickStreamMetricEvent(final String program, final String source) {
        return createClickStreamMetricEvent(program, source, MetricEventType.AGGREGATING, true);
    }

    @Override
    public ClickStreamMetricsEvent createClickStreamMetricEvent(final String program, final String source,
                                                                final MetricEventType eventType) {
        return createClickStreamMetricEvent(program, source, eventType, true);
    }

    @Override
    public ClickStreamMetricsEvent createClickStreamMetricEvent(final String program, final String source,
                                                                final MetricEventType eventType,
                                                                final boolean isCounted) {
        // In this stub isCounted is ignored here too, so the true passed by the shorter overloads
        // has no effect.
        return new ClickStreamMetricsEvent(program, source, eventType);
    }

    @Override
    public GenericClickStreamMetricEvent createClickStreamWeblabTrigger(final String program, final String source,
                                                                        final String weblab,
                                                                        final String treatment) {
        return new GenericClickStreamMetricEvent(program, source, weblab, treatment);
    }

    @Override
    public void record(final MetricEvent metricEvent) {
        record(metricEvent, Priority.NORMAL, Channel.ANONYMOUS);
    }

    @Override
    public void record(final MetricEvent metricEvent, final Priority priority) {
        record(metricEvent, priority, Channel.ANONYMOUS);
    }

    @Override
    public void record(final MetricEvent metricEvent, final Priority priority, final Channel channel) {
        if (metricEvent == null) {
            throw new IllegalArgumentException("metricEvent must not be null");
        }
        final StringBuilder line = new StringBuilder()
                .append(metricEvent.getProgram()).append('/').append(metricEvent.getSource())
                .append(" [").append(priority).append(' ').append(channel).append("] ")
                .append(metricEvent.getAsDataPoints());
        if (!metricEvent.getAnonymous()) {
            line.append(" customer=").append(metricEvent.getNonAnonymousCustomerId())
                    .append(" session=").append(metricEvent.getNonAnonymousSessionId());
        }
        line.append(" device=").append(deviceType).append('/').append(deviceId)
                .append(" marketplace=").append(preferredMarketplace);
        Log.i(TAG, line.toString());
    }

    @Override
    public String getSessionID() {
        return sessionId;
    }
}
