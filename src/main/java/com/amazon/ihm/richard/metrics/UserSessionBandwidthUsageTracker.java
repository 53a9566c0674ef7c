/*
 * Measures the bytes this app's UID sends and receives over each foreground or background stretch
 * and records them as one metric event per stretch, split into mobile and other networks. A
 * BandwidthTracker snapshots the TrafficStats counters when created and reports the difference
 * when asked; each connectivity change flushes that difference into a per-network total and starts
 * a fresh tracker. onAppForeground and onAppBackground must alternate, starting with foreground,
 * since the tracker assumes it begins in the background; an out-of-order call is logged and
 * ignored. Each logged event resets the totals and the start time.
 */
package com.amazon.ihm.richard.metrics;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserSessionBandwidthUsageTracker implements ComponentCallbacks2 {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserSessionBandwidthUsageTracker.class);
    /**
     * Passed as the receiver permission, so connectivity broadcasts are delivered only from
     * senders holding this permission.
     */
    static final String NETWORK_CONNECTION_PERMISSION =
            ".permission.NETWORK_CONNECTION";

    private final int applicationUid;
    private final ConnectivityManager connectivityManager;
    private final MetricsFactory metricsFactory;
    /**
     * Bytes flushed per network type since the last logged event; emptied after every log.
     */
    private Map<NetworkType, BandwidthUsage> networkTypeBandwidthUsage;
    /**
     * Counts from its own creation; replaced on every flush so no bytes are counted twice.
     */
    private BandwidthTracker bandwidthTracker;
    private NetworkType currentNetworkType;
    private boolean isInBackground;
    private final boolean supportsBandwidthTracking;
    /**
     * Start of the current stretch, used for the "Time" timer and reset after each log.
     */
    private long trackingStartMs;

    /**
     * Constructs an instance of the class. Note that bandwidth tracking starts
     * upon construction.
     */
    UserSessionBandwidthUsageTracker(final Context context,
            final MetricsFactory metricsFactory) {
        this.metricsFactory = metricsFactory;
        this.applicationUid = context.getApplicationInfo().uid;
        this.connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        networkTypeBandwidthUsage = new HashMap<>();
        bandwidthTracker = new BandwidthTracker(applicationUid);
        currentNetworkType = getCurrentNetworkType();
        // Starting in the background means the first onAppForeground logs the time since
        // construction as a "Background" stretch.
        isInBackground = true;
        supportsBandwidthTracking = supportsTrafficStats();
        trackingStartMs = SystemClock.elapsedRealtime();
        context.registerComponentCallbacks(this);
        context.registerReceiver(new ConnectivityChangedReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                NETWORK_CONNECTION_PERMISSION, null);
    }

    public void onAppForeground() {
        StricterMode.expectMainThread();
        if (!isInBackground) {
            LOGGER.warn("Not logging bandwidth consumed in background because app was previously in the foreground.");
            return;
        }

        // For example, constructed at 0 ms and foregrounded at 5000 ms, the event is named
        // "Background" with a Time of 5000 ms.
        logBandwidthConsumed("Background");
        isInBackground = false;
    }

    public void onAppBackground() {
        StricterMode.expectMainThread();
        if (isInBackground) {
            LOGGER.warn("Not logging bandwidth consumed in foreground because app was previously in the background.");
            return;
        }

        logBandwidthConsumed("Foreground");
        isInBackground = true;
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        // Do nothing.
    }

    @Override
    public void onLowMemory() {
        // Do nothing.
    }

    @Override
    public void onTrimMemory(final int level) {
        // Logs the background stretch so far without changing isInBackground; because logging
        // resets the totals and start time, a later onAppForeground reports only what follows.
        if (level == TRIM_MEMORY_COMPLETE) {
            if (isInBackground) {
                logBandwidthConsumed("Background");
            }
        }
    }

    private class ConnectivityChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final NetworkType newNetworkType = getCurrentNetworkType();
            if (currentNetworkType == newNetworkType) {
                LOGGER.debug("Network type did not change. Not doing anything.");
            } else {
                // Flushing before switching the type books the bytes used so far under the network
                // they were actually sent on.
                flushCurrentBandwidthTracker();
                currentNetworkType = newNetworkType;
            }
        }
    }

    private void flushCurrentBandwidthTracker() {
        StricterMode.expectMainThread();
        final BandwidthUsage bandwidthUsage;
        // Gets or creates the accumulator for the network that was active while the current
        // tracker ran.
        if (networkTypeBandwidthUsage.containsKey(currentNetworkType)) {
            bandwidthUsage = networkTypeBandwidthUsage.get(currentNetworkType);
        } else {
            bandwidthUsage = new BandwidthUsage();
            networkTypeBandwidthUsage.put(currentNetworkType, bandwidthUsage);
        }

        bandwidthUsage.add(bandwidthTracker.getUsageInfo());
        // The new tracker starts counting from now, so the next flush covers only bytes after this
        // one.
        bandwidthTracker = new BandwidthTracker(applicationUid);
    }

    private void logBandwidthConsumed(final String appState) {
        StricterMode.expectMainThread();
        final MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", appState);
        // 1 when TrafficStats is unsupported, else 0; byte counters and the timer are added only
        // when supported.
        metricEvent.addCounter("BandwidthTrackingUnsupported", supportsBandwidthTracking ? 0 : 1);

        if (supportsBandwidthTracking) {
            // Flushes first so bytes since the last network change are included.
            flushCurrentBandwidthTracker();
            // Bytes used while the type was NONE count toward neither total. For example, 1200
            // mobile and 3000 other bytes give BandwidthConsumed 4200.
            final long totalBytesMobile = networkTypeBandwidthUsage
                    .get(NetworkType.MOBILE) == null ? 0 : networkTypeBandwidthUsage
                    .get(NetworkType.MOBILE).getTotalBytesConsumed();
            final long totalBytesOther = networkTypeBandwidthUsage
                    .get(NetworkType.OTHER) == null ? 0 : networkTypeBandwidthUsage
                    .get(NetworkType.OTHER).getTotalBytesConsumed();
            final long timeConsumed = SystemClock.elapsedRealtime() - trackingStartMs;

            metricEvent.addCounter("BandwidthConsumed_Mobile", totalBytesMobile);
            metricEvent.addCounter("BandwidthConsumed_Other", totalBytesOther);
            metricEvent.addCounter("BandwidthConsumed",
                    totalBytesMobile + totalBytesOther);
            metricEvent.addTimer("Time", timeConsumed);
        }
        metricsFactory.record(metricEvent);
        // Reset even when tracking is unsupported, so Time always measures from the previous log.
        trackingStartMs = SystemClock.elapsedRealtime();
        networkTypeBandwidthUsage.clear();
    }

    /**
     * A null active network maps to NONE; any type other than TYPE_MOBILE counts as OTHER.
     */
    private NetworkType getCurrentNetworkType() {
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;
            } else {
                return NetworkType.OTHER;
            }
        } else {
            return NetworkType.NONE;
        }
    }

    private enum NetworkType {

        MOBILE,
        OTHER,
        NONE
    }

    private static final class BandwidthUsage {

        private long bytesReceived;
        private long bytesTransmitted;

        BandwidthUsage() {
        }

        /**
         * Accumulates across several flushes of the same network type within one stretch.
         */
        void add(final BandwidthTracker.UsageInfo usageInfo) {
            bytesReceived += usageInfo.getTotalBytesReceived();
            bytesTransmitted += usageInfo.getTotalBytesTransmitted();
        }

        long getTotalBytesConsumed() {
            return bytesReceived + bytesTransmitted;
        }
    }

    private static final class BandwidthTracker {

        private final int uid;
        private final long startBytesReceived;
        private final long startBytesTransmitted;

        private BandwidthTracker(final int uid) {
            this.uid = uid;

            startBytesReceived = TrafficStats.getUidRxBytes(uid);
            startBytesTransmitted = TrafficStats.getUidTxBytes(uid);
        }

        /**
         * Each call takes a fresh end snapshot at that moment, measured against this tracker's
         * start.
         */
        UsageInfo getUsageInfo() {
            return new CurrentUsageInfo();
        }

        interface UsageInfo {
            long getTotalBytesReceived();

            long getTotalBytesTransmitted();
        }

        private class CurrentUsageInfo implements UsageInfo {

            final long endBytesReceived;
            final long endBytesTransmitted;

            CurrentUsageInfo() {
                endBytesReceived = TrafficStats.getUidRxBytes(uid);
                endBytesTransmitted = TrafficStats.getUidTxBytes(uid);
            }

            @Override
            public long getTotalBytesReceived() {
                // For example, start 10000 and end 12500 received bytes give 2500.
                return endBytesReceived - startBytesReceived;
            }

            @Override
            public long getTotalBytesTransmitted() {
                return endBytesTransmitted - startBytesTransmitted;
            }
        }
    }

    /**
     * Both directions must report a value other than TrafficStats.UNSUPPORTED; checked once, at
     * construction.
     */
    private boolean supportsTrafficStats() {
        return TrafficStats.getUidTxBytes(applicationUid) != TrafficStats.UNSUPPORTED
                && TrafficStats.getUidRxBytes(applicationUid) != TrafficStats.UNSUPPORTED;
    }
}
