package com.amazon.ihm.richard.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.shoppingsession.ShoppingTrip;
import com.amazon.ihm.richard.util.VisibleActivityListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles customer exit data, displays notifications, and submits metrics.
 */
public class CustomerExitMessageHandler implements SystemNotificationPreparer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerExitMessageHandler.class);

    /** The "action" constant for the customer exit action from an incoming gcm message.*/
    public static final String CUSTOMER_EXIT_ACTION = "exit";

    /** Value of data field when we navigate to receipts through an exit notification. */
    public static final String INTENT_DATA_EXIT = "richard://exit";

    /** Bundle key for the shoppingSessionId that should be opened in the receipt report view. */
    public static final String INTENT_EXTRAS_SESSION_KEY = "sessionId";

    /** Bundle key for the storeId that should be opened in the receipt report view. */
    public static final String INTENT_EXTRAS_STORE_ID_KEY = "storeId";

    private final Context context;
    private final MetricsFactory metricsFactory;
    private final VisibleActivityListener visibleActivityListener;

    /**
     * Constructor for the CustomerExitMessageHandler.
     *
     * @param context       Context
     * @param bus           The app-wide EventBus.
     * @param visibleActivityListener Listens for visible activities to show snackbar on.
     * @param metricsFactory The metrics factory.
     */
    public CustomerExitMessageHandler(final Context context, final EventBus bus,
                                      final VisibleActivityListener visibleActivityListener,
                                      final MetricsFactory metricsFactory) {
        // The application context is kept because this handler outlives any single activity.
        this.context = context.getApplicationContext();
        this.visibleActivityListener = visibleActivityListener;

        // Registration lets the @Subscribe methods receive push and receipt events for the
        // lifetime of this handler.
        bus.register(this);
        this.metricsFactory = metricsFactory;
    }

    /**
     * Shows an in-app notification for the customer exit and records metrics.
     *
     * @param shoppingTrip Customer exit message data from the backend.
     */
    private void showInAppExitNotification(final ShoppingTrip shoppingTrip) {
        final Activity currentActivity = visibleActivityListener.getVisibleActivity();
        // The foreground activity is read again because the app may have left the foreground since
        // onPushEvent checked. In that case nothing is queued.
        if (currentActivity == null) {
            LOGGER.debug("Squashing in-app notification since app is not in the foreground");
            return;
        }

        // Create new metric event for the in-app snackbar
        final MetricEvent metrics = metricsFactory.createMetricEvent(
                "IhmRichard-prod", "InAppNotification");
        metrics.addString("MarketplaceID", shoppingTrip.getStoreId());
        metrics.addString("sessionId", shoppingTrip.getSessionId());

        // The snackbar is built on the UI thread. The counters are added inside the runnable so
        // they count only notifications that were actually queued.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LOGGER.debug("Queueing in-app notification for {} in {}",
                        shoppingTrip.getSessionId(), shoppingTrip.getStoreId());
                metrics.addCounter("CustomerExitNotification", 1);
                metrics.addCounter("AppForeground", 1);
                new InAppNotification.Builder(currentActivity,
                        R.color.snackbar_customer_exit_view_background,
                        new InAppNotification.Message(R.string.customer_exit_in_app_notification_content_text,
                                R.color.snackbar_customer_exit_view_text))
                        .withDuration(InAppNotification.LENGTH_INDEFINITE)
                        .withMetrics(metrics)
                        .enqueue();
            }
        });
    }

    /**
     * On receipt viewed, we may cancel the customer exit system notification if it was previously
     * displayed.
     *
     * @param event The receipt viewed event.
     */
    @Subscribe
    public void onReceiptViewedEvent(final Events.ReceiptViewedEvent event) {
        final android.app.NotificationManager systemNotificationManager = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // cancel matches both the tag and getId(). Because the tag is built from the trip, only
        // this trip's exit notification is removed.
        final String notificationTag = NotificationUtils.buildNotificationTag(event.shoppingTrip);

        LOGGER.debug("Canceling notification with ID {}, tag {}", getId(), notificationTag);
        systemNotificationManager.cancel(notificationTag, getId());
    }

    /**
     * Handles PushEvents and delegates as needed.
     *
     * @param event PushEvent to handle
     */
    @Subscribe
    public void onPushEvent(Events.PushEvent event) {
        // Only the exit action is handled, and the match ignores case, so "EXIT" also matches.
        if (!CUSTOMER_EXIT_ACTION.equalsIgnoreCase(event.action)) return;

        // A true result means no activity is visible. The in-app path is foreground-only, so this
        // returns without creating or recording any metric.
        if (shouldShowSystemNotification()) return;

        final MetricEvent metrics =
                metricsFactory.createMetricEvent(
                        "IhmRichard-prod", "CustomerExitPushEvent");
        try {
            JSONObject data = event.message.getJSONObject("data");
            final ShoppingTrip shoppingTrip = ShoppingTrip.fromJson(data, metrics);
            // A null trip returns without an Error counter, but the finally block still records
            // the event.
            if (shoppingTrip == null) return;
            showInAppExitNotification(shoppingTrip);
            metrics.addCounter("Error", 0);
        } catch (Exception e) {
            LOGGER.error("Could not process customer exit message: " + event.message, e);
            metrics.addCounter("Error", 1);
            MetricsHelper.annotate(metrics, e);
        } finally {
            // The event is recorded exactly once for each exit push that passes the two checks
            // above.
            metricsFactory.record(metrics);
        }
    }

    /** In-app notifications only displayed if app is in the foreground */
    private boolean shouldShowSystemNotification() {
        // Returns false while an activity is visible, which lets onPushEvent show the in-app
        // notification. True means the app is in the background.
        if (visibleActivityListener.getVisibleActivity() != null) {
            LOGGER.debug("Showing in-app notification since app is in the foreground");
            return false;
        }
        return true;
    }

    /**
     * Create an intent that opens the receipts report view for a receipt.
     *
     * @param shoppingTrip The associated shopping trip to show.
     *
     * @return A new intent.
     */
    private Intent openReceiptsIntent(Class<?> activityToOpen, final ShoppingTrip shoppingTrip) {
        final Intent intent = new Intent(context, activityToOpen);
        intent.setAction(Intent.ACTION_VIEW);
        // This data URI marks the intent as coming from an exit notification. The store and
        // session extras identify the receipt to open.
        intent.setData(Uri.parse(INTENT_DATA_EXIT));
        intent.putExtra(INTENT_EXTRAS_STORE_ID_KEY, shoppingTrip.getStoreId());
        intent.putExtra(INTENT_EXTRAS_SESSION_KEY, shoppingTrip.getSessionId());
        intent.addCategory("com.amazon.ihm.richard.NOTIFICATIONS");
        return intent;
    }

    @Override
    public int getId() {
        // Used together with the notification tag when cancelling, so it must equal the id the
        // exit notification was posted with.
        return NotificationIds.CUSTOMER_EXIT;
    }

    /**
     * Creates a {@link CustomerExitMetadataHandler} instance.
     *
     * @param data Raw data containing the notification metadata.
     * @param metricEvent Metric event to populate with data relevant to the customer exit message.
     */
    @Override
    public MetadataHandler createMetadataHandler(final JSONObject data, final MetricEvent metricEvent) {
        return new CustomerExitMetadataHandler(data, metricEvent);
    }

    /**
     * Returns the action this prescriber is for.
     *
     * @return The action this prescriber is for.
     */
    @Override
    public String getAction() {
        return CUSTOMER_EXIT_ACTION;
    }

    @Override
    public String getMetricSourceName() {
        return "CustomerExitPushEvent";
    }

    /**
     * Extracts customer exit metadata.
     */
    private final class CustomerExitMetadataHandler extends
            ShoppingTripSystemNotificationPreparerMetadataHandler {
        /**
         * Creates a new metadata handler for the notification metadata.
         *
         * @param data        Raw data containing the notification metadata.
         * @param metricEvent Metric event to populate with data relevant to the notification.
         */
        private CustomerExitMetadataHandler(final JSONObject data, final MetricEvent metricEvent) {
            super(data, metricEvent);
            // The counter starts at 0 so the event always carries a displayed value.
            // onNotificationPublished adds 1 only when the notification is actually published.
            metricEvent.addCounter("CustomerExitSystemNotificationDisplayed", 0);
        }

        /**
         * Creates a new intent for the notification.
         *
         * @param context Context for creating the intent
         * @return The customer exit intent.
         */
        @Override
        public Intent createIntent(final Context context) {
            // The intent opens SplashActivity rather than the receipt view directly. The trip
            // travels in the extras.
            final Intent intent = openReceiptsIntent(SplashActivity.class, shoppingTrip);
            return intent;
        }

        /**
         * Called when the notification is published to the notification center.
         */
        @Override
        public void onNotificationPublished() {
            this.metricEvent.addCounter(
                    "CustomerExitSystemNotificationDisplayed", 1);
        }
    };
}
