package com.amazon.ihm.richard.metrics;

import com.amazon.client.metrics.clickstream.UsageInfo;

/**
 * Build clickstream usage info for notification opt out's various UI components
 */
public final class NotificationOptOutUsageInfo {
    private NotificationOptOutUsageInfo() {
        // private constructor, not instantiable
    }

    /**
     * Page hit for opening the settings page. Taps on individual settings are reported as
     * "pageTouch".
     */
    public static UsageInfo notificationSettingsPageOpened() {
        return new UsageInfo("NotificationOptOut", /** primary page type */
                "pageHit", /** secondary page type */
                "IHM-DT", /** page function */
                "Android") /** device type */
                .setPageAction("Open")
                ;
    }

    /**
     * The setting value maps to "Enabled" or "Disabled", which never collides with the
     * "SystemDisabled" sub page used when system notifications are off.
     */
    public static UsageInfo notificationSettingTappedWhenSystemNotificationOn(
            final String pageTypeId, final boolean setting) {

        return notificationSettingTapped(pageTypeId,
                setting ? "Enabled" : "Disabled");
    }

    public static UsageInfo notificationSettingTappedWhenSystemNotificationOff(final String pageTypeId) {
        return notificationSettingTapped(pageTypeId, "SystemDisabled");
    }

    /**
     * Both tap variants share every field except the sub page type. The caller's pageTypeId
     * identifies which setting was tapped.
     */
    private static UsageInfo notificationSettingTapped(final String pageTypeId, final String subPage) {
        return new UsageInfo("NotificationOptOut", /** primary page type */
                "pageTouch", /** secondary page type */
                "IHM-DT", /** page function */
                "Android") /** device type */
                .setPageAction("Tap")
                .setSubPageType(subPage)
                .setPageTypeID(pageTypeId)
                ;
    }
}
