package com.amazon.ihm.richard.notification;

/**
 * Collection of notification metrics constants.
 */
public final class NotificationMetricsConstants {
    /**
     * Metrics are recorded under these string values, not the constant names.
     * FIREBASE_TOKEN_REQUEST, for example, is recorded as "GcmRegistration". Renaming a constant
     * changes no metric, but changing a value starts a new metric series.
     */
    public static final String FIREBASE_TOKEN_REQUEST = "GcmRegistration";
    public static final String FIREBASE_MESSAGE_ERROR = "GcmMessageError";
    public static final String PROCESS_MESSAGE_ERROR = "ProcessMessageError";
    /**
     * The dispatcher sets this to 1 when a visible activity suppresses the system notification and
     * to 0 otherwise, so every push event carries it.
     */
    public static final String SYSTEM_NOTIFICATION_SUPPRESSED = "SystemNotificationSuppressed";
    public static final String DUPLICATE_IN_APP_NOTIFICATION_SUPPRESSED = "DuplicateInAppNotificationSuppressed";
    public static final String SYSTEM_NOTIFICATION_CLEARED = "SystemNotificationCleared";
    /**
     * This is recorded as a string holding the tag passed to NotificationManager.notify, not as a
     * counter. The tag may be null.
     */
    public static final String DISPLAYED_NOTIFICATION_TAG = "NotificationTag";
    /**
     * This is 1 when notify was called. It is set to 0 when display was declined for any reason:
     * foreground app, notifications disabled, or the handler refusing.
     */
    public static final String SYSTEM_NOTIFICATION_DISPLAYED = "SystemNotificationDisplayed";
    public static final String PLATFORM_NOTIFICATION_SETTINGS_UNKNOWN = "PlatformNotificationSettingsUnknown";
    public static final String TOKEN_CHANGED = "TokenChanged";
    public static final String TOKEN_REGISTRATION_SUCCESS = "TokenRegistrationSuccess";
    public static final String OTHER_ACCOUNT_PAYMENT_FAILURE = "OtherAccountPaymentFailure";
    public static final String TOKEN_REGISTRATION_SKIPPED = "TokenRegistrationSkipped";

    public static final String MESSAGE_ARRIVAL_TIME = "MessageArrivalTime";
    public static final String MESSAGE_PROCESSING_START_TIME = "MessageProcessingStartTime";
    public static final String MESSAGE_PROCESSING_END_TIME = "MessageProcessingEndTime";
    public static final String MESSAGE_PROCESSING_TOTAL_TIME = "MessageProcessingTotalTime";
    public static final String SNS_TO_DEVICE_LATENCY = "SnsToDeviceLatency";

    // metrics fired when notification is sent

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification
     * was for a Cilo shopping trip ready for the customer */
    public static final String CILO_READY_NOTIFICATION = "CiloReadyNotification";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times an action to show a trips list
     * was triggered from the Cilo shopping trip ready notification */
    public static final String TRIPS_ACTION_NOTIFICATION = "NotificationActionTrips";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification
     * contained an unknown or missing type */
    public static final String UNKNOWN_ERROR_NOTIFICATION = "UnknownErrorNotification";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification for "key exit" was
     * received for the customer */
    public static final String CUSTOMER_EXIT_NOTIFICATION = "CustomerExitNotification";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification for a payment
     * failure was received for the customer */
    public static final String PAYMENT_FAILURE_NOTIFICATION = "PaymentFailureNotification";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification for
     * "payment instrument success" was received for the customer */
    public static final String PAYMENT_INSTRUMENT_SUCCESS_NOTIFICATION = "PaymentInstrumentSuccessNotification";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification for
     * "payment instrument error" was received for the customer */
    public static final String PAYMENT_INSTRUMENT_ERROR_NOTIFICATION = "PaymentInstrumentErrorNotification";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification for a payment
     * failure error was received for the customer */
    public static final String PAYMENT_FAILURE_ERROR_NOTIFICATION = "PaymentFailureErrorNotification";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification for a payment
     * success with issues was received for the customer */
    public static final String PAYMENT_SUCCESS_WITH_ISSUES_NOTIFICATION = "PaymentSuccessWithIssuesNotification";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification for a account
     * on hold error was received for the customer */
    public static final String ACCOUNT_ON_HOLD_ERROR_NOTIFICATION = "AccountOnHoldErrorNotification";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification for a confirmed
     * abuse error was received for the customer */
    public static final String CONFIRMED_ABUSE_ERROR_NOTIFICATION = "ConfirmedAbuseErrorNotification";

    /** Used with {@link #NOTIFICATION_TYPE} to count the number of times a received GCM notification for a confirmed
     * fraud error was received for the customer */
    public static final String CONFIRMED_FRAUD_ERROR_NOTIFICATION = "ConfirmedFraudErrorNotification";

    // attached to any metric event, identifies the notification
    public static final String NOTIFICATION_TYPE = "NotificationType";
    /**
     * This is added together with a generic "Error" counter when a push payload lacks "data" or
     * "title", or when no shopping trip can be parsed from it.
     */
    public static final String NOTIFICATION_PAYLOAD_ERROR = "NotificationPayloadError";
    /**
     * The value reads "NotificationsEnabled" although the constant name is singular; metrics use
     * the value.
     */
    public static final String NOTIFICATION_ENABLED = "NotificationsEnabled";
    public static final String NOTIFICATION_DELAYED = "NotificationDelayed";
    public static final String RECEIVED_NOTIFICATION_ID = "ReceivedNotificationId";
    public static final String RECEIVED_NOTIFICATION_AT_ATTEMPT = "ReceivedNotificationAtAttempt";
    public static final String RECEIVED_NOTIFICATION_EVENT = "ReceivedNotificationEvent";
    public static final String RECEIVED_MESSAGES_DELETED_EVENT = "ReceivedMessagesDeletedEvent";

    // metrics about in-app notifications

    /** Used with {@link #PAYMENT_FAILURE_NOTIFICATION} to track what UI surface the customer viewed the in-app notification on */
    public static final String SOURCE_IN_APP_NOTIFICATION = "InAppNotification";

    // metrics about system notifications

    /** Used with notification metrics to track what UI surface the customer viewed the payment failure on */
    public static final String SOURCE_SYSTEM_NOTIFICATION = "SystemNotification";

    public static final String REFUND_DATA_UNAVAILABLE = "RefundDataUnavailable";

    /** Used with {@link #PAYMENT_FAILURE_NOTIFICATION} to track what UI surface the customer viewed the in-app notification on
     * (when the exit info is shown from the bill payment page) */
    public static final String SOURCE_RECEIPT_DETAILS = "ReceiptDetails";

    /** Used to track where the customer viewed the receipt from */
    public static final String RECEIPT_OPENED_FROM = "ReceiptOpenedFrom";

    /**
     * The class only holds constants and is never instantiated.
     */
    private NotificationMetricsConstants() {
        // no instances
    }
}
