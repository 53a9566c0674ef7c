package com.amazon.ihm.richard.notification;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Factory used to interact with the registered system notification preparers.
 */
public class SystemNotificationPreparerFactory {
    private final Map<String, SystemNotificationPreparer> systemNotificationPreparers;
    private final SystemNotificationPreparer defaultSystemNotificationPreparer;

    /**
     * ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys. Two preparers
     * with the same action therefore fail construction.
     */
    public SystemNotificationPreparerFactory(final SystemNotificationPreparer defaultSystemNotificationPreparer,
                                             final SystemNotificationPreparer... systemNotificationPreparers) {
        this.defaultSystemNotificationPreparer = defaultSystemNotificationPreparer;
        final ImmutableMap.Builder<String, SystemNotificationPreparer> builder = ImmutableMap.builder();
        for (final SystemNotificationPreparer systemNotificationPreparer : systemNotificationPreparers) {
            builder.put(systemNotificationPreparer.getAction(), systemNotificationPreparer);
        }
        this.systemNotificationPreparers = builder.build();
    }

    /**
     * @param action the action string returned in the notification data
     * @return the preparer registered for the action string, or the default preparer if none is registered
     */
    public SystemNotificationPreparer get(final String action) {
        // ImmutableMap.get returns null for a null or unregistered action, so both fall back to
        // the default preparer.
        final SystemNotificationPreparer systemNotificationPreparer = systemNotificationPreparers.get(action);

        if (systemNotificationPreparer != null) {
            return systemNotificationPreparer;
        }

        return defaultSystemNotificationPreparer;
    }
}
