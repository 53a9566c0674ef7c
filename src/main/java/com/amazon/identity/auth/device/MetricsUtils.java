package com.amazon.identity.auth.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

/**
 * Names of the web service call metrics, each ending in the called host and path.
 */
final class MetricsUtils {

    private MetricsUtils() {
    }

    static String getTimerName(final URL url) {
        return "Time:" + endpoint(url);
    }

    /**
     * @param description what the response parser says about the response, or null
     */
    static String getResponseMetricName(final URL url, final int responseCode, final String description) {
        return String.format(Locale.US, "Response:%d:%s%s", responseCode,
                description == null ? "" : description + ":", endpoint(url));
    }

    static String getNetworkErrorMetricName(final URL url) {
        return "NetworkError:" + endpoint(url);
    }

    /**
     * Names the exception, and whether the device had a network connection when it happened.
     */
    static String getExceptionMetricName(final URL url, final IOException exception, final Context context) {
        return String.format(Locale.US, "NetworkError:%s:%s:%s", exception.getClass().getSimpleName(),
                hasNetworkConnection(context) ? "Connected" : "NoConnection", endpoint(url));
    }

    static String getRetrySuccessMetricName(final URL url) {
        return "RetrySuccess:" + endpoint(url);
    }

    static boolean hasNetworkConnection(final Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        final NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The extra counters a metric is recorded with: the given value, or none.
     */
    static String[] toDimensions(final String data) {
        return data == null || data.isEmpty() ? new String[0] : new String[] {data};
    }

    private static String endpoint(final URL url) {
        return url.getHost() + url.getPath();
    }
}
