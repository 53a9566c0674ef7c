package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.clickstream.UsageInfo;

/**
 * Build clickstream usage info for notification enabled, used in "data only" mode
 */
public final class NotificationEnabledUsageInfo {
    private NotificationEnabledUsageInfo() {
        // private constructor, not instantiable
    }

    /**
     * The enabled flag only chooses the sub page type, "Enabled" or "Disabled". Everything else is
     * fixed for the "dataOnly" open action.
     */
    public static UsageInfo appForegroundOpened(final boolean enabled) {
        return new UsageInfo("NotificationsEnabled", /** primary page type */
                "dataOnly", /** secondary page type */
                "IHM-DT", /** page function */
                "Android") /** device type */
                .setPageAction("Open")
                .setSubPageType(enabled ? "Enabled" : "Disabled")
                ;
    }
}
