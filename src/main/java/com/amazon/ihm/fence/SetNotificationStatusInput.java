/*
 * Immutable input naming a notification, the status to set on it and an attempt count.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;

public class SetNotificationStatusInput {

    private final String notificationId;
    private final String notificationStatus;
    private final int attemptCount;

    /**
     * No argument is validated, so a null id or status, or a zero or negative count, passes
     * straight through.
     */
    public SetNotificationStatusInput(String notificationId, String notificationStatus, int attemptCount) {
        this.notificationId = notificationId;
        this.notificationStatus = notificationStatus;
        this.attemptCount = attemptCount;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getNotificationStatus() {
        return notificationStatus;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    /**
     * toStringHelper(this) labels the output with the runtime class's simple name.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("notificationId", getNotificationId())
                .add("notificationStatus", getNotificationStatus())
                .add("attemptCount", getAttemptCount())
                .toString();
    }
}
