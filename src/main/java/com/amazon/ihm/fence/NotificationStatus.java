/*
 * Holds the notification status name RECEIVED as a string constant; the class is not instantiable.
 */
package com.amazon.ihm.fence;

public final class NotificationStatus {
    private NotificationStatus() { }
    public static final String RECEIVED = "RECEIVED";
}
