package com.amazon.ihm.richard.settings;

import com.amazon.ihm.richard.concurrency.CancellableCallback;
import com.amazon.ihm.richard.concurrency.ExceptionHandlingAsyncTask;
import com.amazon.ihm.richard.notification.NotificationTopicManager;
import com.google.common.base.Preconditions;

/**
 * An asynchronous task to update the opted in status of a notification topic to a new value.
 */
public class UpdateNotificationTopicAsyncTask extends ExceptionHandlingAsyncTask<Void, Void, Void> {
    private final NotificationTopicManager notificationTopicManager;
    private final String notificationTopicId;
    private final boolean newOptedInStatus;

    /**
     * Creates a new instance of {@link UpdateNotificationTopicAsyncTask}.
     *
     * @param notificationTopicManager A notificationTopicManager.
     * @param notificationTopicId      The id of the notification topic.
     * @param newOptedInStatus         The new opted in status to set for the notification topic.
     * @param callback                 Callback to invoke upon completion.
     */
    public UpdateNotificationTopicAsyncTask(final NotificationTopicManager notificationTopicManager,
                                            final String notificationTopicId, final boolean newOptedInStatus,
                                            final CancellableCallback callback) {
        super(callback);
        this.notificationTopicManager = Preconditions.checkNotNull(notificationTopicManager);
        // A null id fails here, on the calling thread, instead of later inside the background
        // work.
        this.notificationTopicId = Preconditions.checkNotNull(notificationTopicId);
        this.newOptedInStatus = newOptedInStatus;
    }

    @Override
    protected Void doInBackgroundInternal(final Void... params) throws Exception {
        // This runs as the task's background work. Any exception from the update is not caught
        // here, and it is passed on through the declared throws clause.
        notificationTopicManager.updateNotificationTopicStatus(notificationTopicId, newOptedInStatus);
        // The task produces no result value, so it returns null for its Void result type.
        return null;
    }
}
