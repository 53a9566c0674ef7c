/*
 * Turns CiLo events into user notifications in two ways. Receipt-ready and zero-item-trip events
 * arrive on the EventBus and become in-app notifications on whichever activity is visible. Pushes
 * for the "cilo" action become system notifications through the SystemNotificationPreparer methods
 * and the inner metadata handler. Trips with a posted system notification are kept in an in-memory
 * set, mirrored as JSON strings in the default SharedPreferences. A receipt-viewed event cancels a
 * trip's notification and removes it from that set. A small LRU of trips marked acknowledged stops
 * a second in-app notification for the same trip. The constructor registers with the bus, so
 * events posted before it runs are not seen.
 */
package com.amazon.ihm.richard.cilo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.util.LruCache;
import android.view.View;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.concurrency.Callback;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.notification.InAppNotification;
import com.amazon.ihm.richard.notification.NotificationDeliveryMethod;
import com.amazon.ihm.richard.notification.NotificationIds;
import com.amazon.ihm.richard.notification.NotificationUtils;
import com.amazon.ihm.richard.notification.ShoppingTripSystemNotificationPreparerMetadataHandler;
import com.amazon.ihm.richard.notification.SystemNotificationPreparer;
import com.amazon.ihm.richard.pasttrips.TripsCacheManager;
import com.amazon.ihm.richard.shoppingsession.ShoppingTrip;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.VisibleActivityListener;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Push notification receiver and handler for CiLo QR Code complete message. This class is
 * responsible for processing CiLo ready tasks.
 */
public class CiLoReadyMessageHandler implements SystemNotificationPreparer {
    /**
     * Intent data for receipt viewed Intent.
     */
    public static final String INTENT_DATA_CILO = "richard://cilo";

    /**
     * The key used to retrieve the store id from the {@link android.content.Intent} for CiLo.
     */
    public static final String INTENT_EXTRAS_STORE_ID_KEY = "storeId";

    /**
     * The key used to retrieve the session id from the {@link android.content.Intent} for CiLo.
     */
    public static final String INTENT_EXTRAS_SESSION_KEY = "sessionId";

    /**
     * The key used to retrieve the purchase id from the {@link android.content.Intent} for CiLo.
     */
    public static final String INTENT_EXTRAS_PURCHASE_ID_KEY = "purchaseId";

    /**
     * The key used to retrieve the notification delivery method from the
     * {@link android.content.Intent} for CiLo.
     */
    public static final String INTENT_EXTRAS_NOTIFICATION_DELIVERY_METHOD_KEY =
            "notificationDeliveryMethod";

    /**
     * The key used to store the set of outstanding cilo notifications in {@link
     * android.content.SharedPreferences}.
     */
    static final String OUTSTANDING_NOTIFICATIONS_KEY =
            "cilo_oustanding_notifications";

    /**
     * The action handled by this notification preparer.
     */
    public static final String CUSTOMER_REVIEW_ACTION = "cilo";

    private static final Logger LOGGER = LoggerFactory.getLogger(
            CiLoReadyMessageHandler.class);

    private final Context context;

    private final SharedPreferences preferences;

    private final VisibleActivityListener visibleActivityListener;

    private final MetricsFactory metricsFactory;

    private final NotificationManager notificationManager;

    private final TripsCacheManager tripsCacheManager;

    private final TaskScheduler taskScheduler;

    private final int tripDetailImageDimension;

    /**
     * Holds at most 10 trips, set in the constructor. Only the key's presence is checked, and a
     * trip evicted by newer ones no longer suppresses its in-app notification.
     */
    private final LruCache<ShoppingTrip, Boolean> shoppingTripsSystemNotificationAcknowledged;

    /**
     * Trips whose system notification has been published and not yet cleared. Each add or removal
     * made by this class goes through persistOutstandingNotifications so the stored copy follows.
     */
    private final Set<ShoppingTrip> outstandingNotificationTrips = new
            HashSet<>();

    public CiLoReadyMessageHandler(Context context,
                                   EventBus eventBus,
                                   VisibleActivityListener visibleActivityListener,
                                   MetricsFactory metricsFactory,
                                   TripsCacheManager tripsCacheManager,
                                   TaskScheduler taskScheduler) {
        // Looks up the platform NotificationManager and delegates to the package-level
        // constructor, which takes the manager as a parameter.
        this(context,
                eventBus,
                visibleActivityListener,
                metricsFactory,
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                tripsCacheManager,
                taskScheduler);
    }

    /* package */CiLoReadyMessageHandler(Context context,
                                         EventBus eventBus,
                                         VisibleActivityListener visibleActivityListener,
                                         MetricsFactory metricsFactory,
                                         NotificationManager notificationManager,
                                         TripsCacheManager tripsCacheManager,
                                         TaskScheduler taskScheduler) {
        // Keeps the application context rather than the one passed in, so this long-lived handler
        // does not hold on to an activity.
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Registers for the @Subscribe methods below. Without it none of the event handlers would
        // ever run.
        eventBus.register(this);
        this.visibleActivityListener = visibleActivityListener;
        this.metricsFactory = metricsFactory;
        this.notificationManager = notificationManager;
        this.tripsCacheManager = tripsCacheManager;
        this.taskScheduler = taskScheduler;
        // One pixel size is used for both width and height of prefetched trip images.
        tripDetailImageDimension = context.getResources().getDimensionPixelSize(
                R.dimen.trip_detail_product_image_size);
        // Restores the outstanding trips saved by earlier runs, so duplicate checks and clearing
        // still work after a process restart.
        outstandingNotificationTrips.addAll(getStoredNotifications());
        shoppingTripsSystemNotificationAcknowledged = new LruCache<>(10);
    }

    private Set<ShoppingTrip> getStoredNotifications() {
        // Falls back to an empty set when nothing has been stored yet.
        Set<String> storedNotifications = preferences.getStringSet(OUTSTANDING_NOTIFICATIONS_KEY,
                Collections.emptySet());
        Set<ShoppingTrip> retVal = new HashSet<>();
        for (String storedNotification : storedNotifications) {
            ShoppingTrip shoppingTrip = ShoppingTrip.fromJson(storedNotification);
            // Strings that ShoppingTrip.fromJson returns null for are dropped instead of failing
            // the whole restore.
            if (shoppingTrip != null) {
                retVal.add(shoppingTrip);
            }
        }
        return retVal;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiptReadyNotificationEvent(
            Events.ReceiptReadyEvent receiptReadyEvent) {
        try {
            // Receipt taps from the in-app notification open RichardActivity directly, unlike
            // system notifications, which go through SplashActivity.
            Class<?> activityClass = RichardActivity.class;
            final ShoppingTrip shoppingTrip = new ShoppingTrip(
                    receiptReadyEvent.getStoreId(),
                    receiptReadyEvent.getSessionId(),
                    receiptReadyEvent.getPurchaseId(),
                    null);

            // The intent is built before the prefetch starts, so both callback branches reuse it.
            // Building it also records the missing-purchase-id counter.
            final Intent onClickedIntent = openReceiptIntent(activityClass,
                    shoppingTrip, NotificationDeliveryMethod.IN_APP_NOTIFICATION);
            // Prefetches trip details before showing the notification. Both onSuccess and
            // onException show it, so a failed prefetch only changes what is logged and reported.
            tripsCacheManager.prefetchDetailedShoppingTrip(
                    shoppingTrip,
                    7,
                    tripDetailImageDimension,
                    tripDetailImageDimension,
                    new Callback() {
                        @Override
                        public void onSuccess() {
                            showInAppNotification(shoppingTrip, onClickedIntent,
                                    receiptReadyEvent.getTitle(), Snackbar.LENGTH_INDEFINITE);
                        }

                        @Override
                        public void onException(Exception e) {
                            LOGGER.warn(
                                    "Failed to prefetch shopping trip, but still showing the in" +
                                            " app notification.",
                                    e);
                            new ErrorReporter(
                                    context,
                                    e,
                                    "Notification.TripPrefetch").report();
                            showInAppNotification(shoppingTrip, onClickedIntent,
                                    receiptReadyEvent.getTitle(), Snackbar.LENGTH_INDEFINITE);
                        }
                    });
        } catch (Exception e) {
            LOGGER.error("Could not process CUSTOMER_REVIEW message: {}",
                    receiptReadyEvent, e);
            new ErrorReporter(context, e, "Notification.ReceiptReady").report();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onZeroItemTripEvent(Events.ZeroItemTripEvent zeroItemTripEvent) {
        try {
            ShoppingTrip shoppingTrip = new ShoppingTrip(
                    zeroItemTripEvent.getStoreId(),
                    zeroItemTripEvent.getSessionId(),
                    zeroItemTripEvent.getPurchaseId(),
                    null);

            // No intent is passed, so this notification gets no action button. The text is the
            // title and message joined by one space, shown for a fixed 7000 duration.
            showInAppNotification(shoppingTrip, null, zeroItemTripEvent.getTitle() +
                    " " + zeroItemTripEvent.getMessage(), 7000);
        } catch (Exception e) {
            LOGGER.error("Could not process ZERO_ITEM_TRIP message: {}", zeroItemTripEvent, e);
            new ErrorReporter(context, e, "Notification.ZeroItemTrip").report();
        }
    }

    /**
     * Internal helper method to show the in app notification.
     *
     * @param shoppingTrip            The trip that for which we are showing the notification
     * @param startActivityIntent     The intent to launch when the receipt is pressed.
     * @param message                 The message to show in the notification.
     * @param notificationDisplayTime The time period for the message to show.
     */
    private void showInAppNotification(final ShoppingTrip shoppingTrip, final Intent
            startActivityIntent, String message, final int notificationDisplayTime) {

        // The metric event is created and tagged with the trip ids before any exit, so each path
        // below fills in the same event.
        final Activity visibleActivity = visibleActivityListener.getVisibleActivity();
        final MetricEvent metricEvent = metricsFactory.createMetricEvent(
                "IhmRichard-prod", "InAppNotification");
        metricEvent.addString("MarketplaceID", shoppingTrip.getStoreId());
        metricEvent.addString("sessionId", shoppingTrip.getSessionId());
        metricEvent.addString("purchaseId", shoppingTrip.getPurchaseId());
        // Nothing is shown when no activity is visible. The event is recorded with both counters
        // at 0.
        if (visibleActivity == null) {
            LOGGER.debug("Squashing in-app notification since app is not in the foreground");
            recordInAppNotificationSquashedMetrics(metricEvent);
            return;
        }

        // A trip marked acknowledged through markShoppingTripsSystemNotificationAcknowledged gets
        // no in-app notification. This branch sets CiloReadyNotification to 0 and
        // DuplicateInAppNotificationSuppressed to 1.
        if (shoppingTripsSystemNotificationAcknowledged.get(shoppingTrip) != null) {
            LOGGER.debug("Suppressing in-app cilo notification since the trip {} " +
                            "sessionId '{}' purchaseId '{}' has already been viewed.",
                    shoppingTrip.getStoreId(),
                    shoppingTrip.getSessionId(),
                    shoppingTrip.getPurchaseId());
            metricEvent.addCounter("CiloReadyNotification", 0);
            metricEvent.addCounter("DuplicateInAppNotificationSuppressed", 1);
            return;
        }
        // Building and queueing happen on the UI thread of the activity seen above. The activity
        // is fetched again inside, since another one may be visible by the time this runs.
        visibleActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity currentActivity = visibleActivityListener.getVisibleActivity();
                // Since we scheduled the in app notification after it was fetched from the backend,
                // check to make sure the context is still valid.
                if (currentActivity == null) {
                    LOGGER.debug("Squashing in-app notification since app is not in the " +
                            "foreground");
                    recordInAppNotificationSquashedMetrics(metricEvent);
                    return;
                }

                LOGGER.debug(
                        "Queueing in-app notification for '{}' sessionId '{}' purchaseId '{}'",
                        shoppingTrip.getStoreId(),
                        shoppingTrip.getSessionId(),
                        shoppingTrip.getPurchaseId());
                metricEvent.addCounter("CiloReadyNotification", 1);
                metricEvent.addCounter("AppForeground", 1);

                InAppNotification.Builder inAppNotificationBuilder = new InAppNotification.Builder(
                        currentActivity,
                        R.color.inapp_notification_background,
                        new InAppNotification.Message(message, R.color.inapp_notification_text))
                        .withDuration(notificationDisplayTime)
                        .withMetrics(metricEvent);
                // The View button is added only when there is an intent, so zero-item trips show
                // text alone.
                if (startActivityIntent != null) {
                    inAppNotificationBuilder.withAction(new InAppNotification.Action(
                            R.string.cilo_in_app_notification_button,
                            R.color.inapp_notification_view_action_text,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Starts the intent from the activity that was visible when
                                    // the notification was built.
                                    currentActivity.startActivity(startActivityIntent);
                                }
                            }));
                }
                inAppNotificationBuilder.enqueue();
            }
        });
    }

    private Intent openReceiptIntent(Class<?> activityClass,
                                     ShoppingTrip shoppingTrip,
                                     NotificationDeliveryMethod notificationDeliveryMethod) {
        // Records 1 when the trip's purchase id is null or empty and 0 otherwise; for example
        // purchaseId "" gives 1.
        MetricsHelper.recordCounter(context, "CiloReadyPushEvent",
                "CiloNotificationWithoutPurchaseId",
                Strings.isNullOrEmpty(shoppingTrip.getPurchaseId()) ? 1 : 0);
        Intent receiptIntent = new Intent(context, activityClass);
        receiptIntent.setAction(Intent.ACTION_VIEW);
        receiptIntent.setData(Uri.parse(INTENT_DATA_CILO));
        receiptIntent.putExtra(INTENT_EXTRAS_STORE_ID_KEY, shoppingTrip.getStoreId());
        receiptIntent.putExtra(INTENT_EXTRAS_SESSION_KEY, shoppingTrip.getSessionId());
        receiptIntent.putExtra(INTENT_EXTRAS_PURCHASE_ID_KEY, shoppingTrip.getPurchaseId());
        receiptIntent.putExtra(INTENT_EXTRAS_NOTIFICATION_DELIVERY_METHOD_KEY,
                notificationDeliveryMethod.name());
        receiptIntent.addCategory("com.amazon.ihm.richard.NOTIFICATIONS");
        return receiptIntent;
    }

    /**
     * Declares no thread mode, so it runs on whatever thread posted the event, unlike the
     * MAIN-thread handlers above.
     */
    @Subscribe
    public void onReceiptViewedEvent(Events.ReceiptViewedEvent receiptViewedEvent) {
        clearNotification(receiptViewedEvent.shoppingTrip);
    }

    @Subscribe
    public void onSignOutEvent(Events.SignOutEvent signOutEvent) {
        // Cancels every notification this app has posted, not only CiLo ones. The outstanding set
        // and its stored copy are not changed here.
        notificationManager.cancelAll();
    }

    public void markShoppingTripsSystemNotificationAcknowledged(
            ShoppingTrip shoppingTrip) {
        // The value stored is ignored; showInAppNotification only tests whether the trip is
        // present.
        shoppingTripsSystemNotificationAcknowledged.put(shoppingTrip, true);
    }

    /**
     * Synchronized together with persistOutstandingNotifications, so the set is not rewritten
     * while another synchronized method is changing it.
     */
    private synchronized void addNotification(ShoppingTrip notification) {
        outstandingNotificationTrips.add(notification);
        persistOutstandingNotifications();
    }

    private synchronized void persistOutstandingNotifications() {
        // Each save builds a fresh string set instead of changing one returned by
        // SharedPreferences. Trips whose toJson returns null stay in memory but are left out of
        // the stored copy.
        Set<String> notifications = new HashSet<>();
        for (ShoppingTrip outstandingNotification : outstandingNotificationTrips) {
            String jsonString = ShoppingTrip.toJson(outstandingNotification);
            if (jsonString != null) {
                notifications.add(jsonString);
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit()
                .putStringSet(OUTSTANDING_NOTIFICATIONS_KEY, notifications)
                .apply();
    }

    /**
     * Used to clear the system notification for a given shopping trip.
     */
    private synchronized void clearNotification(ShoppingTrip signature) {
        // The tag comes from the trip and the id from getId, the same pair that identifies the
        // trip's CiLo system notification.
        String tag = NotificationUtils.buildNotificationTag(signature);
        LOGGER.debug("Attempting to cancel any pending notification which may be enqueued with ID {}, " +
                "tag {}", getId(), tag);
        // The cancel always happens, even for a trip that was never recorded as outstanding.
        notificationManager.cancel(tag, getId());

        // Metrics and a new save happen only when the trip was in the set. Clearing the same trip
        // twice records one SystemNotificationCleared event.
        if (removeOutstandingNotification(signature)) {
            recordSystemNotificationClearedMetrics(signature);

            persistOutstandingNotifications();
        }
    }

    public boolean removeOutstandingNotification(ShoppingTrip signature) {
        LOGGER.debug(
                "Removing notification for sessionId/purcahseId: {}/{} and storeId: {}",
                signature.getSessionId(),
                signature.getPurchaseId(),
                signature.getStoreId());

        // Returns true only when the trip was present. Matching relies on ShoppingTrip's equals
        // and hashCode.
        return outstandingNotificationTrips.remove(signature);
    }

    private void recordSystemNotificationClearedMetrics(ShoppingTrip shoppingTrip) {
        // Builds a separate event and records it right away, apart from any in-app notification
        // event.
        MetricEvent metrics = metricsFactory.createMetricEvent(
                "IhmRichard-prod", "SystemNotificationCleared");
        metrics.addString("ReceivedNotificationId", Integer.toString(getId()));
        metrics.addString("sessionId", shoppingTrip.getSessionId());
        metrics.addString("MarketplaceID", shoppingTrip.getStoreId());
        metrics.addString("purchaseId", shoppingTrip.getPurchaseId());
        metrics.addCounter("Count", 1);
        metricsFactory.record(metrics);
    }

    private void recordInAppNotificationSquashedMetrics(MetricEvent metricEvent) {
        // Both counters are set to 0 before recording, marking the notification as not shown
        // because no activity was in the foreground.
        metricEvent.addCounter("CiloReadyNotification", 0);
        metricEvent.addCounter("AppForeground", 0);
        metricsFactory.record(metricEvent);
    }

    @Override
    public MetadataHandler createMetadataHandler(JSONObject payload, MetricEvent pushManagerMetricEvent) {
        // The handler is an inner class, so it reads this handler's set, context and image size
        // directly.
        return new CiLoReadySystemNotificationMetadataHandler(payload, pushManagerMetricEvent);
    }

    @Override
    public String getAction() {
        return CUSTOMER_REVIEW_ACTION;
    }

    @Override
    public int getId() {
        // The same id is used when cancelling in clearNotification and when tagging the
        // cleared-notification metric.
        return NotificationIds.CILO_READY;
    }

    @Override
    public String getMetricSourceName() {
        return "CiloReadyPushEvent";
    }

    /**
     * Adds CiLo rules to the shared trip handler: receipt intents go through SplashActivity,
     * duplicate or purchase-less trips are not displayed, and publishing records the trip as
     * outstanding.
     */
    private class CiLoReadySystemNotificationMetadataHandler extends
            ShoppingTripSystemNotificationPreparerMetadataHandler {
        public CiLoReadySystemNotificationMetadataHandler(JSONObject payload,
                                                          MetricEvent pushManagerMetricEvent) {
            super(payload, pushManagerMetricEvent);
        }

        @Override
        public Intent createIntent(Context context) {
            // Builds the intent from the handler's application context through openReceiptIntent;
            // the context argument is not used.
            return openReceiptIntent(SplashActivity.class, shoppingTrip,
                    NotificationDeliveryMethod.SYSTEM_NOTIFICATION);
        }

        @Override
        public boolean shouldDisplayNotification() {
            // The extra checks apply only once the base handler allows display.
            if (super.shouldDisplayNotification()) {
                // A trip that already has a published, uncleared notification is dropped, so a
                // repeated push adds nothing.
                if (outstandingNotificationTrips.contains(shoppingTrip)) {
                    LOGGER.debug("Dropping duplicate system notification for trip: {}",
                            shoppingTrip);
                    return false;
                }

                // Starts the counter at 0 so that only the missing-purchase-id branch below raises
                // it to 1.
                metricEvent.addCounter("CiloNotificationWithoutPurchaseId", 0);

                // If the notification is not associated with an purchase ID, ignore it
                if (Strings.isNullOrEmpty(shoppingTrip.getPurchaseId())) {
                    LOGGER.debug(
                            "Dropping system notification for trip with no purchase ID: {}",
                            shoppingTrip);
                    metricEvent.addCounter("CiloNotificationWithoutPurchaseId", 1);
                    return false;
                }
            }

            return true;
        }

        @Override
        public void onNotificationPublished() {
            if (shoppingTrip != null) {
                // No callback is passed, so the result of this prefetch is neither reported nor
                // waited for.
                tripsCacheManager.prefetchDetailedShoppingTrip(
                        shoppingTrip,
                        7,
                        tripDetailImageDimension,
                        tripDetailImageDimension, null);
                // Records the trip and saves the set, so a later push for the same trip counts as
                // a duplicate and a receipt-viewed event can clear it.
                addNotification(shoppingTrip);
                String notificationTag =
                        getNotificationTag();
                // Cancel the notification posted under ID 4 for the same trip tag.
                LOGGER.debug("Canceling notification with ID {}, tag {}",
                        4, notificationTag);
                notificationManager.cancel(notificationTag, 4);
            }
        }
    }
}
