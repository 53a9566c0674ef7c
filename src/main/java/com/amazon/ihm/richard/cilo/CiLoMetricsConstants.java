package com.amazon.ihm.richard.cilo;

/**
 * Holds metric event names for CiLo push notifications. It has only constants and is never
 * instantiated.
 */
public final class CiLoMetricsConstants {

    /**
     * The constructor is private so no instance can be created.
     */
    private CiLoMetricsConstants() {

    }

    /**
     * Event which will be sent to keep track of CiLo push notifications which fail to process.
     */
    public static final String CILO_NOTIFICATION_ERROR = "CiLoNotificationError";

    /**
     * Event which will be sent to keep track of CiLo push notifications which we ignore because the
     * receipt is already viewed.
     */
    public static final String CILO_NOTIFICATION_SUPPRESSED = "CiLoNotificationSuppressed";
}
