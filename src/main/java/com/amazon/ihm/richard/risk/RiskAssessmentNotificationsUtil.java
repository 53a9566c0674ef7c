package com.amazon.ihm.richard.risk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.key.KeyResult;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.payments.PaymentPreferenceInstrument;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assists in building error notifications related to risk assessment and payment instrument issues.
 */
public final class RiskAssessmentNotificationsUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiskAssessmentNotificationsUtil.class);

    private RiskAssessmentNotificationsUtil() {
        // Do nothing
    }

    /**
     * Get the appropriate notification for the given key result.
     *
     * @param activity The activity the notification is built for
     * @param result The key result
     * @return builder for the notification for the error type or null if no visible notification should be shown
     */
    public static InAppNotification.Builder getNotificationForResult(
            final Activity activity,
            final KeyResult result
    ) {
        LOGGER.debug("Build notification for result {}", result);
        // A null reason, whether because entry is allowed or the error type is unrecognised, makes
        // getNotificationForErrorType return null, so no notification is shown.
        final String errorReason = getErrorReasonForResult(result);
        return getNotificationForErrorType(activity, errorReason);
    }

    /**
     * Get error reason for the key result.
     *
     * @param result The key result
     * @return error reason if the account is not allowed entry, otherwise null
     */
    public static String getErrorReasonForResult(final KeyResult result) {
        LOGGER.debug("Get error reason for result {}", result);
        // An allowed customer never gets an error reason, whatever error type the result carries.
        if (result.isAllowedEntry()) {
            LOGGER.debug("Customer is allowed entry.");
            return null;
        }
        final String errorType = result.getErrorType();
        LOGGER.debug("Evaluate customer's highest priority error type {}", errorType);
        if (errorType != null) {
            // Only the FRAUD branch uses the highest-priority reason, and that reason may itself
            // be null.
            if ("FRAUD".equals(errorType)) {
                final String errorReason = result.getHighestPriorityFraudErrorReason();
                LOGGER.debug("Evaluate customer's highest priority fraud error reason {}", errorReason);
                return errorReason;
            } else if ("PAYMENT_INSTRUMENT".equals(errorType)) {
                return result.getPaymentInstrumentErrorReason();
            } else if ("FAILED_PAYMENT".equals(errorType)) {
                // This fixed reason selects the OrderPaymentFailure case in
                // getNotificationMetadataForErrorReason.
                return "OrderPaymentFailure";
            }
        }
        // A null or unrecognised error type ends here and yields no notification.
        AndroidUtils.dCheck(LOGGER, "Unexpected EvaluateCustomerResult '{}'", result);
        return null;
    }

    /**
     * Get the appropriate notification based upon the type of the error.
     *
     * @param activity The activity the notification is built for
     * @param errorReason the error reason
     * @return builder for the notification for the error type or null if no visible notification should be shown
     */
    public static InAppNotification.Builder getNotificationForErrorType(final Activity activity, final String errorReason) {
        LOGGER.debug("Building notification metadata for error reason {}", errorReason);

        // A null reason means no notification, and no metric event is created either.
        if (errorReason == null) {
            return null;
        }

        final MetricEvent event = getMetricEventForNotification(activity);
        final NotificationMetadata metadata = getNotificationMetadataForErrorReason(activity, errorReason);
        return getNotificationForMetadata(metadata, activity, event);
    }

    /**
     * Get the notification metadata for a given error reason.
     *
     * @return NotificationMetadata object containing texts, notification type, and the OnClickListener for the action
     * button, if any
     */
    public static NotificationMetadata getNotificationMetadataForErrorReason(final Activity activity, final String errorReason) {
        // Null is mapped to "" because a switch on a null String throws NullPointerException. The
        // empty string then reaches the default case.
        final String reason = errorReason == null ? "" : errorReason;
        LOGGER.debug("Error reason: {}", errorReason);

        // This listener is built on every call but used only by the payment-instrument cases. It
        // passes the reason to the payment settings screen as an extra.
        final View.OnClickListener paymentSettingsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent settingsIntent = new Intent(activity, RichardActivity.class);
                settingsIntent.setData(Uri.parse("richard://settings/payments/preference"));
                settingsIntent.putExtra("DefaultPaymentInstrumentError", reason);
                activity.startActivity(settingsIntent);
            }
        };

        switch (reason) {
            case "FraudEvaluationError":
            case "ConfirmedAbuse":
                // Both reasons share the same texts and support action; only the metric type tells
                // them apart.
                final String metricNotificationType = "FraudEvaluationError".equals(reason) ?
                        "ConfirmedFraudErrorNotification" : "ConfirmedAbuseErrorNotification";
                return new NotificationMetadata(
                        R.string.fraud_confirmed_fraud_error_message,
                        R.string.fraud_confirmed_fraud_action,
                        metricNotificationType,
                        AndroidUtils.contactCustomerSupportOnClickHandler(activity));
            case "AccountOnHold":
                // The action text of 0 is never shown, because the listener is null and
                // getNotificationForMetadata adds no action in that case.
                return new NotificationMetadata(
                        R.string.fraud_account_on_hold_error_message,
                        0,
                        "AccountOnHoldErrorNotification",
                        null);
            case "OrderPaymentFailure":
                return new NotificationMetadata(
                        R.string.order_payment_failure_error_message,
                        R.string.order_payment_failure_action,
                        "PaymentInstrumentErrorNotification",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent paymentFailuresIntent = new Intent(activity, RichardActivity.class);
                                paymentFailuresIntent.setData(Uri.parse("richard://settings/payments/failures"));
                                activity.startActivity(paymentFailuresIntent);
                            }
                        });
            case "NoPaymentConfigurationFound":
                return new NotificationMetadata(
                        R.string.no_payment_configuration_found_error_message,
                        R.string.no_payment_configuration_found_action,
                        "PaymentInstrumentErrorNotification",
                        paymentSettingsListener);
            case "PrepaidCardNotSupported":
                return new NotificationMetadata(
                        R.string.prepaid_card_not_supported_error_message,
                        R.string.prepaid_card_not_supported_action,
                        "PaymentInstrumentErrorNotification",
                        paymentSettingsListener);
            case "ExpiredCard":
                return new NotificationMetadata(
                        R.string.expired_card_error_message,
                        R.string.expired_card_action,
                        "PaymentInstrumentErrorNotification",
                        paymentSettingsListener);
            case "InvalidExpirationDate":
                return new NotificationMetadata(
                        R.string.invalid_expiration_date_error_message,
                        R.string.invalid_expiration_date_action,
                        "PaymentInstrumentErrorNotification",
                        paymentSettingsListener);
            case "BillingAddressMismatch":
                return new NotificationMetadata(
                        R.string.billing_address_mismatch_error_message,
                        R.string.billing_address_mismatch_action,
                        "PaymentInstrumentErrorNotification",
                        paymentSettingsListener);
            case "VettingError":
                return new NotificationMetadata(
                        R.string.vetting_error_message,
                        R.string.vetting_error_action,
                        "PaymentInstrumentErrorNotification",
                        paymentSettingsListener);
            case "OtherAccountPaymentFailure":
                // This is the only payment case that logs its own metric type instead of
                // PaymentInstrumentErrorNotification.
                return new NotificationMetadata(
                        R.string.other_account_payment_failure_error_message,
                        R.string.other_account_payment_failure_action,
                        "OtherAccountPaymentFailure",
                        paymentSettingsListener);
            case "CardNotPresentTransactionChallenge":
                return new NotificationMetadata(
                        R.string.card_challenge_error_message,
                        R.string.card_challenge_action,
                        "PaymentInstrumentErrorNotification",
                        paymentSettingsListener);
            // Unknown reasons, including the empty string from a null input, still produce a
            // notification that offers customer support.
            default:
                AndroidUtils.dCheck(LOGGER, "Unable to build notification for unsupported errorReason = {}", reason);
                return new NotificationMetadata(
                        R.string.unknown_error_message,
                        R.string.unknown_error_action,
                        "UnknownErrorNotification",
                        AndroidUtils.contactCustomerSupportOnClickHandler(activity));
        }
    }

    /**
     * Return a notification for the notification metadata.
     *
     * @return Notification generated for the notification metadata
     */
    private static InAppNotification.Builder getNotificationForMetadata(
            final NotificationMetadata metadata,
            final Activity activity,
            final MetricEvent event
    ) {
        if (metadata == null) {
            return null;
        }

        // The metric type is set on the event before the event is attached to the builder.
        event.addString("NotificationType", metadata.getMetricNotificationType());

        InAppNotification.Action notificationAction = null;
        // The action text is read only when a listener exists, which lets metadata without an
        // action carry 0 as its action text.
        if (metadata.getOnClickListener() != null) {
            notificationAction = new InAppNotification.Action(metadata.getActionText(), R.color.alt_base, metadata.getOnClickListener());
        }

        // Uses the same duration and colours as the other error notifications in this class.
        return buildNotification(activity,
                -2,
                R.color.error, R.color.alt_base,
                metadata.getNotificationText(),
                event, notificationAction);
    }

    /**
     * Build in-app notification message that paid balance was successful but the customer has issues
     * on their account.
     */
    public static InAppNotification.Builder buildPaidBalanceSuccessWithIssuesNotification(final Activity activity) {
        final MetricEvent event = getMetricEventForNotification(activity);
        event.addString("NotificationType", "PaymentSuccessWithIssuesNotification");

        return buildNotification(activity, 8000,
                R.color.snackbar_default_background,
                R.color.snackbar_default_text,
                R.string.payment_success_with_issues_message, event, null);
    }

    /**
     * Build in-app notification message that the customer's payment instrument failed to be used for a payment.
     *
     * @param activity The activity the notification is built for
     * @return builder for a notification with a payment failure message
     */
    public static InAppNotification.Builder buildPaidBalanceFailureNotification(final Activity activity) {
        final MetricEvent event = getMetricEventForNotification(activity);
        event.addString("NotificationType", "PaymentFailureNotification");

        return buildNotification(activity,
                -2,
                R.color.error, R.color.alt_base,
                R.string.payment_instrument_failure_message,
                event, null);
    }

    /**
     * Build a success notification (green background) for the given message.
     *
     * @param activity The activity the notification is built for
     * @param message the string resource id
     * @param metricNotificationType the metric notification type for the success notification
     * @return builder for a success notification with the given text.
     */
    public static InAppNotification.Builder buildSuccessNotification(
            final Activity activity,
            final int message,
            final String metricNotificationType
    ) {
        final MetricEvent event = getMetricEventForNotification(activity);
        event.addString("NotificationType", metricNotificationType);

        return buildNotification(activity,
                0,
                R.color.success,
                R.color.alt_base,
                message,
                event,
                null);
    }

    /**
     * Build the notification for the given payment preference error reason.
     * @param activity the notification's activity context
     * @param errorReason the account preference error reason
     * @param paymentInstrument the customer's payment preference
     * @return builder for the notification, or null if the error reason has no message
     */
    public static InAppNotification.Builder buildPaymentPreferenceErrorNotification(
            final Activity activity,
            final String errorReason,
            final PaymentPreferenceInstrument paymentInstrument
    ) {
        // The event is created and typed before the null check. When there is no message, it is
        // never attached to a notification.
        final MetricEvent event = getMetricEventForNotification(activity);
        event.addString("NotificationType", "PaymentInstrumentErrorNotification");

        final String paymentPreferenceErrorNotificationMessage = getPaymentPreferenceErrorNotificationMessage(activity, errorReason);
        if (paymentPreferenceErrorNotificationMessage == null) {
            return null;
        }
        return buildNotification(activity, -2,
                R.color.error, R.color.alt_base,
                paymentPreferenceErrorNotificationMessage,
                event, null);
    }

    private static String getPaymentPreferenceErrorNotificationMessage(final Activity activity, String errorReason) {
        // A null errorReason throws NullPointerException here, so callers must pass a non-null
        // reason.
        switch (errorReason) {
            case "FraudEvaluationError":
                return activity.getResources().getString(R.string.payment_preference_error_full_confirmed_fraud);
            case "AccountOnHold":
                return activity.getResources().getString(R.string.payment_preference_error_full_account_on_hold);
            case "ConfirmedAbuse":
                return activity.getResources().getString(R.string.payment_preference_error_full_confirmed_abuse);
            default:
                // Only these three reasons have a message; any other reason shows no notification.
                return null;
        }
    }

    /**
     * The two overloads differ only in the message type: a string resource id here, or an already
     * resolved String below. Both pass the message before the text colour.
     */
    private static InAppNotification.Builder buildNotification(
            final Activity activity,
            final int duration,
            final int background,
            final int text,
            final int notification,
            final MetricEvent event,
            final InAppNotification.Action action
    ) {
        final InAppNotification.Builder builder = new InAppNotification.Builder(activity, background, new InAppNotification.Message(notification, text))
                .withDuration(duration);

        // Every caller in this class passes an event; the check only guards a null argument.
        if (event != null) {
            builder.withMetrics(event);
        }
        if (action != null) {
            builder.withAction(action);
        }

        return builder;
    }

    private static InAppNotification.Builder buildNotification(
            final Activity activity,
            final int duration,
            final int background,
            final int text,
            final String notification,
            final MetricEvent event,
            final InAppNotification.Action action
    ) {
        final InAppNotification.Builder builder = new InAppNotification.Builder(activity, background, new InAppNotification.Message(notification, text))
                .withDuration(duration);

        if (event != null) {
            builder.withMetrics(event);
        }
        if (action != null) {
            builder.withAction(action);
        }

        return builder;
    }

    private static MetricEvent getMetricEventForNotification(final Activity activity) {
        // Every notification metric is an InAppNotification event under the same program name.
        return RichardApplication.fromContext(activity).getMetricsFactory().createMetricEvent(
                "IhmRichard-prod", "InAppNotification");
    }

    /**
     * Holds the texts, metric notification type and action listener of a notification.
     */
    public static class NotificationMetadata {

        private final int notificationText;
        private final int actionText;
        private final String metricNotificationType;
        private final View.OnClickListener onClickListener;

        /**
         * @param notificationText The ID of the String resource to be shown as the notification message
         * @param actionText The ID of the String resource to be shown as the action button's text
         * @param metricNotificationType The type for NotificationType metric to be logged
         * @param onClickListener The OnClickListener of the action button, or null for no action
         */
        public NotificationMetadata(
                final int notificationText,
                final int actionText,
                final String metricNotificationType,
                final View.OnClickListener onClickListener
        ) {
            this.notificationText = notificationText;
            this.actionText = actionText;
            // The metric type is required. The int texts are not checked, so an action text of 0
            // is allowed when there is no listener.
            this.metricNotificationType = Preconditions.checkNotNull(metricNotificationType);
            this.onClickListener = onClickListener;
        }

        public int getNotificationText() {
            return notificationText;
        }

        public int getActionText() {
            return actionText;
        }

        public String getMetricNotificationType() {
            return metricNotificationType;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }
    }
}
