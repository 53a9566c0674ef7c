/*
 * Adds network, device and app details as string entries to every metric and click-stream event it
 * creates, then hands the event back to the caller. Each create override first asks the parent to
 * forward creation to the backing factory and then calls annotateMetrics on the result. The
 * connectivity and Wi-Fi managers, device ID and package info are fetched once in the constructor
 * and read on each call. Network details are read when the event is created, not when it is
 * recorded; recording passes through the parent unchanged.
 */
package com.amazon.ihm.richard.metrics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.GenericClickStreamMetricEvent;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.common.base.Strings;

/**
 * {@link DelegatingMetricsFactory} implementation which automatically annotates all {@link MetricEvent}
 * generated with device metadata.
 */
public class DeviceMetadataMetricsFactory extends DelegatingMetricsFactory {
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private final String deviceId;
    private final PackageInfo packageInfo;

    /**
     * Fetches everything needed for annotation up front so each create call only reads fields; the
     * Wi-Fi manager is taken from the application context, not from the given context.
     */
    public DeviceMetadataMetricsFactory(MetricsFactory delegate, Context context, String deviceId) {
        super(delegate);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        this.deviceId = deviceId;

        PackageManager pm = context.getPackageManager();
        try {
            // Reads the app's own package info with no extra flags; if the package is not found
            // the constructor throws IllegalStateException, so no factory is built without version
            // data.
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get packageInfo", e);
        }
    }

    @Override
    public MetricEvent createMetricEvent(String nameSpace, String operation) {
        // Annotation runs after creation, so the returned event already holds the metadata entries
        // before the caller adds its own.
        MetricEvent evt = super.createMetricEvent(nameSpace, operation);
        annotateMetrics(evt);
        return evt;
    }

    @Override
    public MetricEvent createMetricEvent(String nameSpace, String operation, MetricEventType eventType) {
        MetricEvent evt = super.createMetricEvent(nameSpace, operation, eventType);
        annotateMetrics(evt);
        return evt;
    }

    @Override
    public MetricEvent createMetricEvent(String nameSpace, String operation, MetricEventType eventType, boolean isCounted) {
        MetricEvent evt = super.createMetricEvent(nameSpace, operation, eventType, isCounted);
        annotateMetrics(evt);
        return evt;
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(String nameSpace, String operation) {
        MetricEvent evt = super.createConcurrentMetricEvent(nameSpace, operation);
        annotateMetrics(evt);
        return evt;
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(String nameSpace, String operation, MetricEventType eventType) {
        MetricEvent evt = super.createConcurrentMetricEvent(nameSpace, operation, eventType);
        annotateMetrics(evt);
        return evt;
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(String nameSpace, String operation, MetricEventType eventType, boolean isCounted) {
        MetricEvent evt = super.createConcurrentMetricEvent(nameSpace, operation, eventType, isCounted);
        annotateMetrics(evt);
        return evt;
    }

    @Override
    public ClickStreamMetricsEvent createClickStreamMetricEvent(String nameSpace, String operation) {
        ClickStreamMetricsEvent evt = super.createClickStreamMetricEvent(nameSpace, operation);
        annotateMetrics(evt);
        return evt;
    }

    @Override
    public ClickStreamMetricsEvent createClickStreamMetricEvent(String nameSpace, String operation, MetricEventType eventType) {
        ClickStreamMetricsEvent evt = super.createClickStreamMetricEvent(nameSpace, operation, eventType);
        annotateMetrics(evt);
        return evt;
    }

    @Override
    public ClickStreamMetricsEvent createClickStreamMetricEvent(String nameSpace, String operation, MetricEventType eventType, boolean isCounted) {
        ClickStreamMetricsEvent evt = super.createClickStreamMetricEvent(nameSpace, operation, eventType, isCounted);
        annotateMetrics(evt);
        return evt;
    }

    @Override
    public GenericClickStreamMetricEvent createClickStreamWeblabTrigger(String namespace, String operation, String weblabId, String treatment) {
        // Weblab trigger events get the same annotations as other events, since the generic
        // click-stream event is also a MetricEvent.
        GenericClickStreamMetricEvent evt = super.createClickStreamWeblabTrigger(namespace, operation, weblabId, treatment);
        annotateMetrics(evt);
        return evt;
    }

    /**
     * Adds network entries, then device entries, then the app version; each step only adds keys
     * and none reads what another wrote.
     */
    private void annotateMetrics(MetricEvent evt) {
        addNetworkMetadata(evt);
        addDeviceMetadata(evt);
        addApplicationMetadata(evt);
    }

    private void addNetworkMetadata(MetricEvent evt) {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network only ConnectionType "NONE" is added, and no subtype, state or
        // Wi-Fi keys follow.
        if (activeNetworkInfo == null) {
            evt.addString("ConnectionType", "NONE");
        } else {
            evt.addString("ConnectionType", activeNetworkInfo.getTypeName());
            // The subtype key is left out when the subtype name is null or empty.
            if (!Strings.isNullOrEmpty(activeNetworkInfo.getSubtypeName())) {
                evt.addString("ConnectionSubType", activeNetworkInfo.getSubtypeName());
            }

            // Both the coarse and the detailed connection state are written as the text of their
            // enum values.
            evt.addString("ConnectionState", activeNetworkInfo.getState().toString());
            evt.addString("ConnectionDetailedState", activeNetworkInfo.getDetailedState().toString());

            // Add WiFi metadata

            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // Signal strength and link speed are added only when the active network is of
                // Wi-Fi type.
                addWifiMetadata(evt);
            }
        }
    }

    private void addWifiMetadata(MetricEvent evt) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // If the Wi-Fi manager gives no connection info, the event gets no Wi-Fi keys at all.
        if (wifiInfo == null) {
            return;
        }
        evt.addString("Rssi", String.valueOf(wifiInfo.getRssi()));
        // Link speed gets a unit suffix, so a speed of 72 is stored as "72 Mbps"; Rssi is stored
        // as the bare number, such as "-55".
        evt.addString("LinkSpeed", wifiInfo.getLinkSpeed() + " Mbps");
    }

    private void addDeviceMetadata(MetricEvent evt) {
        // The device ID is stored exactly as passed to the constructor, with no null check here;
        // the SDK level is stored as text, so level 30 becomes "30".
        evt.addString("DeviceId", deviceId);
        evt.addString("DeviceModel", Build.MODEL);
        evt.addString("AndroidSdkVersion", String.valueOf(Build.VERSION.SDK_INT));
    }

    private void addApplicationMetadata(MetricEvent evt) {
        // The version string is derived by the helper from the package info read in the
        // constructor.
        evt.addString("AppVersion", AndroidUtils.getAppVersionMetric(packageInfo));
    }
}
