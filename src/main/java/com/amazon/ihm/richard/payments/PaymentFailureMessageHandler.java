/*
 * Turns payment-issue push messages into either an in-app notice or the data for a system
 * notification. When an activity is visible, onPushEvent shows an in-app notification on the UI
 * thread and records a metric event. When no activity is visible, onPushEvent returns early, and
 * the SystemNotificationPreparer methods describe a system notification instead: its action, id,
 * metric source name and a metadata handler. Both paths copy the store, session and order ids from
 * the message data into the metric event through one helper. Sign-out cancels the system
 * notification by the id that getId returns.
 */
package com.amazon.ihm.richard.payments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.notification.NotificationIds;
import com.amazon.ihm.richard.notification.SystemNotificationPreparer;
import com.amazon.ihm.richard.risk.RiskAssessmentNotificationsUtil;
import com.amazon.ihm.richard.util.VisibleActivityListener;
import com.google.common.base.Preconditions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentFailureMessageHandler implements SystemNotificationPreparer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentFailureMessageHandler.class);

    /**
     * onPushEvent matches this against push actions ignoring case, and getAction returns it, so
     * both paths react to the same message type.
     */
    public static final String PUSH_EVENT_ACTION_PAYMENT_ISSUE = "payment_issue";

    private final Context context;

    private final VisibleActivityListener visibleActivityListener;

    private final MetricsFactory metricsFactory;

    public PaymentFailureMessageHandler(Context context, EventBus eventBus,
                                        VisibleActivityListener visibleActivityListener, MetricsFactory metricsFactory) {
        // Keeps the application context rather than the one passed in, so this long-lived
        // subscriber holds no activity; openReceiptIntent and clearNotifications use it.
        this.context = context.getApplicationContext();
        // Registration is what delivers PushEvent and SignOutEvent to the @Subscribe methods
        // below.
        eventBus.register(this);
        this.visibleActivityListener = visibleActivityListener;
        this.metricsFactory = metricsFactory;
    }

    /**
     * The callback processed for the push notifications where the user's payment method has failed.
     * While the app is in the foreground this shows an in-app notification for the failed payment
     * and records a metric event for it.
     */
    @Subscribe
    public void onPushEvent(final Events.PushEvent event) {
        if (!PUSH_EVENT_ACTION_PAYMENT_ISSUE.equalsIgnoreCase(event.action)) {
            return;
        }
        // With no visible activity, no metric event is recorded here; that case's metrics go
        // through createMetadataHandler.
        if (shouldShowSystemNotification()) {
            return;
        }

        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod",
                                                                   "PaymentFailurePushEvent");
        // Both display counters start at zero so the recorded event carries them even when
        // processing fails before the in-app notice is queued.
        metricEvent.addCounter("PaymentFailureSystemNotificationDisplayed", 0.0);
        metricEvent.addCounter("PaymentFailureInAppNotificationDisplayed", 0.0);
        try {
            // A message without a "data" object, or data missing an id, throws JSONException here,
            // which skips the display and goes to the catch block.
            annotateMetricEventWithSessionData(metricEvent, event.message.getJSONObject("data"));
            showInAppPaymentFailureNotification();

            metricEvent.addCounter("PaymentFailureInAppNotificationDisplayed", 1.0);
            metricEvent.addCounter("Error", 0.0);
        } catch (Exception e) {
            LOGGER.error("Could not process failed payment message: " + event.message, e);
            metricEvent.addCounter("Error", 1.0);
            MetricsHelper.annotate(metricEvent, e);
        } finally {
            // Recording in finally gives one metric event for each foreground payment-issue
            // message, whether it succeeds or fails.
            metricsFactory.record(metricEvent);
        }
    }

    /**
     * Each id comes from its named key when present, else from a positional key; for example, data
     * {"arg1":"S1","sessionId":"X","orderId":"O"} gives store "S1". If neither key exists,
     * getString throws JSONException, which both callers catch.
     */
    private void annotateMetricEventWithSessionData(MetricEvent metricEvent, JSONObject data) throws JSONException {
        String storeId = data.getString(data.has("storeId") ? "storeId" : "arg1");
        String sessionId = data.getString(data.has("sessionId") ? "sessionId" : "arg2");
        final String orderId = data.getString(data.has("orderId") ? "orderId" : "arg3");

        // The store id is reported under the MarketplaceID name.
        metricEvent.addString("MarketplaceID", storeId);
        metricEvent.addString("sessionId", sessionId);
        metricEvent.addString("orderId", orderId);
    }

    /**
     * Returns true when no activity is visible, i.e. the app is not in the foreground.
     */
    private boolean shouldShowSystemNotification() {
        final Activity activity = visibleActivityListener.getVisibleActivity();
        if (activity != null) {
            LOGGER.debug("Squashing system notification since app is in the foreground.");
            return false;
        }
        return true;
    }

    private void showInAppPaymentFailureNotification() {
        final Activity activity = visibleActivityListener.getVisibleActivity();
        if (activity == null) {
            LOGGER.debug("Squashing in-app notification since app is not in the foreground");
            return;
        }

        // The notification work is posted to the UI thread because the push event can be delivered
        // on whatever thread posted it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looked up again because the activity seen before posting may be gone by the time
                // the runnable runs.
                final Activity activity = visibleActivityListener.getVisibleActivity();
                if (activity == null) {
                    LOGGER.debug("Tried Squashing in-app payment failure notification but activity is null");
                    return;
                }
                LOGGER.debug("Showing in-app notification for payment failure");
                InAppNotification.Builder notificationBuilder =
                    RiskAssessmentNotificationsUtil.getNotificationForErrorType(
                        activity, "OrderPaymentFailure");
                // A null builder means nothing is shown for this error type.
                if (notificationBuilder != null) {
                    notificationBuilder.enqueue();
                }
            }
        });
    }

    private Intent openReceiptIntent(Class<?> target, String uri) {
        // Built on the application context; the caller chooses the target class and the URI set as
        // the intent's data.
        Intent intent = new Intent(context, target);
        intent.setData(Uri.parse(uri));
        intent.addCategory("com.amazon.ihm.richard.NOTIFICATIONS");
        return intent;
    }

    /**
     * Clear any existing failed payment notification if the user signs out.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onSignOutEvent(Events.SignOutEvent event) {
        // Cancelling on sign-out keeps a payment failure notice from one account from staying
        // visible after that account signs out.
        clearNotifications();
    }

    /**
     * Clear any existing failed payment notification.
     */
    private synchronized void clearNotifications() {
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id returned by getId(), which identifies the published system notification.
        notificationManager.cancel(NotificationIds.PAYMENT_FAILURE);
    }

    /* Payment System Notification Delegates */

    @Override
    public MetadataHandler createMetadataHandler(JSONObject data, MetricEvent metricEvent) {
        // A failed annotation is logged and counted as an error, but a handler is still returned,
        // so malformed ids do not stop the system notification.
        try {
            annotateMetricEventWithSessionData(metricEvent, data);
        } catch (JSONException e) {
            LOGGER.error("Could not process failed payment message: " + data, e);
            metricEvent.addCounter("Error", 1.0);
            MetricsHelper.annotate(metricEvent, e);
        }
        // Both counters start at zero; the returned handler raises the system counter to 1 in
        // onNotificationPublished.
        metricEvent.addCounter("PaymentFailureSystemNotificationDisplayed", 0.0);
        metricEvent.addCounter("PaymentFailureInAppNotificationDisplayed", 0.0);
        return new PaymentFailureSystemNotificationMetadataHandler(metricEvent);
    }

    @Override
    public String getAction() {
        return PUSH_EVENT_ACTION_PAYMENT_ISSUE;
    }

    @Override
    public int getId() {
        return NotificationIds.PAYMENT_FAILURE;
    }

    @Override
    public String getMetricSourceName() {
        // Matches the metric event name used in onPushEvent.
        return "PaymentFailurePushEvent";
    }

    private final class PaymentFailureSystemNotificationMetadataHandler implements MetadataHandler {

        private final MetricEvent metricEvent;

        private PaymentFailureSystemNotificationMetadataHandler(MetricEvent event) {
            // A null event fails here with NullPointerException rather than later in
            // onNotificationPublished.
            this.metricEvent = Preconditions.checkNotNull(event);
        }

        @Override
        public Intent createIntent(Context context) {
            // The context argument is unused; openReceiptIntent builds on the handler's
            // application context and targets SplashActivity with the payment failures URI.
            return openReceiptIntent(SplashActivity.class, "richard://settings/payments/failures"
            );
        }

        @Override
        public void onNotificationPublished() {
            this.metricEvent.addCounter("PaymentFailureSystemNotificationDisplayed", 1.0);
        }

        @Override
        public String getNotificationTag() {
            return null;
        }

        @Override
        public boolean shouldDisplayNotification() {
            return true;
        }
    }
}
