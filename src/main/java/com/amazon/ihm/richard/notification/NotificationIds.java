/*
 * Holds distinct integer constants from 0 to 6 naming notification kinds; the private constructor
 * keeps the class from being instantiated.
 */
package com.amazon.ihm.richard.notification;

/**
 * Notification IDs with which to set up various notifications
 */
public final class NotificationIds {
    public static final int UNKNOWN_NOTIFICATIONS = 0;

    public static final int CILO_READY = 1;

    public static final int UPGRADE_AVAILABLE = 2;

    public static final int PAYMENT_FAILURE = 3;

    public static final int CUSTOMER_EXIT = 4;

    public static final int TRIPS = 5;

    public static final int MARKETING = 6;

    private NotificationIds() {
    }
}
