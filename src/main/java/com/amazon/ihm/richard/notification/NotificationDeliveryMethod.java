package com.amazon.ihm.richard.notification;

/**
 * NotificationDeliveryMethod enumerates how a notification may be displayed.
 * Not all delivery methods may be valid for a given notification.
 */
public enum NotificationDeliveryMethod {

    /**
     * Display an Android-style notification via the status bar.
     */
    SYSTEM_NOTIFICATION,

    /**
     * Display a slide-up Snackbar at the bottom of the in-app screen.
     */
    IN_APP_NOTIFICATION,
}
