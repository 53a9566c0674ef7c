package com.amazon.identity.auth.device;

import android.content.Context;

/**
 * Records generic webservice call metrics.
 *
 */
public final class MetricsReporter {
	public static Context appContext;
    public static MetricsReporter2 metricsClient;

	/**
     * Report a specific network failure
     *
     * @param data the value the metric dimensions are built from
     */
    public static void reportNetworkFailure(final String data)
	{
		initMetricsClient();
		recordMetric("NetworkFailure", MetricsUtils.toDimensions(data));
	}

    public static synchronized void initMetricsClient() {
        if ((null != appContext) && (null == metricsClient)) {
            // Synchronized so that concurrent first reports create only one client. Until
            // appContext is set this does nothing.
            metricsClient = MetricsConfig.create(appContext);
        }
    }

    public static void recordMetric(String metricName, String... dimensions) {
        // Without a client, metrics are silently dropped rather than queued.
        if (metricsClient == null) {
            return;
        }
        metricsClient.recordCounters("GenericMetrics_WebserviceCall", metricName, dimensions);
    }
}
