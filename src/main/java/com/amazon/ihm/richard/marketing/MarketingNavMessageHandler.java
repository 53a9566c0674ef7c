/*
 * Turns a marketing push payload with the "nav" action into an Intent that opens SplashActivity.
 * The outer class is the preparer for that action; createMetadataHandler builds a
 * MarketingMessageMetadataHandler, whose constructor does all the parsing: it reads the "URI"
 * field, parses it into a LinkProtocol and picks an intent by scheme and destination. Outcomes are
 * counted under the "MarketingPushNotification" metric, with each counter first recorded as 0 and
 * set to 1 on failure. When parsing fails the stored intent stays null, yet
 * shouldDisplayNotification still returns true.
 */
package com.amazon.ihm.richard.marketing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.SplashActivity;
import com.amazon.ihm.richard.deeplinking.DeepLinkManager;
import com.amazon.ihm.richard.deeplinking.LinkProtocol;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.amazon.ihm.richard.metrics.RefMarkerConstants;
import com.amazon.ihm.richard.notification.NotificationIds;
import com.amazon.ihm.richard.notification.SystemNotificationPreparer;
import com.google.common.base.Strings;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares the Marketing notification messages
 */
public class MarketingNavMessageHandler implements SystemNotificationPreparer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RichardActivity.class);

    /*
     * Data message constants
     */
    public static final String KEY_URI = "URI";

    /**
     * These names are compared with the first path segment of an amazongo URI's destination.
     */
    public static final String DESTINATION_SUBCATEGORIES = "subcategories";
    public static final String DESTINATION_PRODUCTLIST = "productList";
    public static final String DESTINATION_SCHEDULED = "scheduled";

    public static final String INTENT_EXTRAS_KEY_URI = "uri";
    /**
     * Also used as the query-argument names read from the URI, so the same keys carry the values
     * from the link into the intent extras.
     */
    public static final String INTENT_EXTRAS_KEY_STORE_ID = "storeId";
    public static final String INTENT_EXTRAS_KEY_CATEGORY_ID = "categoryId";
    public static final String INTENT_EXTRAS_KEY_CATEGORY_TITLE = "categoryTitle";
    /*
     * Navigation intent constants
     */
    public static final String INTENT_DATA_NAV = "richard://nav";
    public static final String INTENT_DATA_NAV_SUBCATEGORIES = "amazongo://nav/" + DESTINATION_SUBCATEGORIES;

    public static final String INTENT_DATA_NAV_PRODUCT_LIST = "amazongo://nav/" + DESTINATION_PRODUCTLIST;


    /* Marketing action */
    public static final String MARKETING_NAVIGATION_ACTION = "nav";

    private final Context context;

    public MarketingNavMessageHandler(Context context) {
        this.context = context;
    }

    @Override
    public String getAction() {
        // This string selects this preparer and is reused as the notification tag.
        return MARKETING_NAVIGATION_ACTION;
    }

    @Override
    public MetadataHandler createMetadataHandler(JSONObject jsonObject, MetricEvent metricEvent) {
        // Each call builds a new handler that parses the JSON immediately in its constructor.
        return new MarketingMessageMetadataHandler(jsonObject, context, metricEvent);
    }

    @Override
    public String getMetricSourceName() {
        return "MarketingEvent";
    }

    @Override
    public int getId() {
        return NotificationIds.MARKETING;
    }

    /**
     * Handles payload for marketing notifications navigation
     */
    private static final class MarketingMessageMetadataHandler implements MetadataHandler {
        /**
         * Stays null if the JSON lacks "URI" or the URI does not match a link protocol.
         */
        private Intent intent;

        private final MetricsFactory metricsFactory;
        private final MetricEvent metricEvent;

        private MarketingMessageMetadataHandler(JSONObject json, Context context, MetricEvent metricEvent) {
            this.metricEvent = metricEvent;
            // Must be set before the recordCounter calls below, which depend on it.
            this.metricsFactory = RichardApplication.fromContext(context).getMetricsFactory();

            //Setup counters
            // Counters are first recorded as 0, so every message produces a sample and not only
            // failing ones.
            recordCounter("MarketingPushInvalidURI", 0);
            recordCounter("MarketingPushInvalidMessage", 0);

            try {
                // getString throws JSONException when the "URI" key is absent; this is caught
                // below and counted as an invalid message.
                String uri = json.getString(KEY_URI);

                if (uri == null) {
                    LOGGER.error("Marketing notification URI was null");
                    recordCounter("MarketingPushInvalidURI", 1);
                    return;
                }

                LinkProtocol linkProtocol = LinkProtocol.getLinkProtocol(uri);

                if (linkProtocol == null) {
                    LOGGER.error("Marketing notification URI did not conform to link protocol");
                    recordCounter("MarketingPushInvalidURI", 1);
                    return;
                }

                // URI conforms to link protocol
                intent = getIntentFromLinkProtocol(context, uri, linkProtocol);

            } catch (JSONException e) {
                LOGGER.error("Error parsing push notification JSON", e);
                recordCounter("MarketingPushInvalidMessage", 1);
            }
        }

        @Override
        public boolean shouldDisplayNotification() {
            // Returns true even when no intent could be built.
            return true;
        }

        @Override
        public Intent createIntent(Context context) {
            // The context argument is ignored; the intent was built when the handler was
            // constructed.
            return intent;
        }

        @Override
        public void onNotificationPublished() {
            // Only adds the tag to the event passed in at construction; recording that event is
            // left to its owner.
            metricEvent.addString("NotificationTag", getNotificationTag());
        }

        @Override
        public String getNotificationTag() {
            return MARKETING_NAVIGATION_ACTION;
        }

        private Intent getIntentFromLinkProtocol(Context context, String uri, LinkProtocol linkProtocol) {
            // This default, a plain SplashActivity launch with no data, is returned for a missing
            // destination or an unknown scheme.
            Intent intentLocal = new Intent(context, SplashActivity.class);

            recordCounter("MarketingPushInvalidDestination", 0);
            recordCounter("MarketingPushInvalidScheme", 0);

            switch (linkProtocol.getScheme()) {
                // Web links fall through to the generic nav intent, which carries the full URI.
                case HTTPS:
                case HTTP:
                    intentLocal = createNavIntent(context, uri, linkProtocol);
                    break;

                case AMAZONGO:
                    String destinationStr = linkProtocol.getDestination();

                    if (Strings.isNullOrEmpty(destinationStr)) {
                        LOGGER.error("Missing destination in Marketing notification URI {} ", uri);
                        recordCounter("MarketingPushInvalidDestination", 1);
                    } else {
                        // Only the first segment picks the route: "productList/123" gives
                        // "productList" and a marketing intent, while "orders/5" gives "orders"
                        // and a nav intent with the whole URI.
                        String[] parts = destinationStr.split("/");
                        String destination = parts[0];

                        if (DESTINATION_SUBCATEGORIES.equals(destination) || DESTINATION_PRODUCTLIST.equals(destination)) {
                            intentLocal = createMarketingIntent(context, destination, linkProtocol);
                        } else {
                            intentLocal = createNavIntent(context, uri, linkProtocol);
                        }
                    }
                    break;
                default:
                    LOGGER.error("Unknown scheme in Marketing notification URI {} ", uri);
                    recordCounter("MarketingPushInvalidScheme", 1);
                    break;
            }

            return intentLocal;
        }

        private Intent createNavIntent(Context context, String uri, LinkProtocol linkProtocol) {
            Intent intentLocal = new Intent(context, SplashActivity.class);
            intentLocal.setData(Uri.parse(INTENT_DATA_NAV));
            intentLocal.addCategory("com.amazon.ihm.richard.NOTIFICATIONS");

            // Ensures the opened link carries a marketing ref marker for attribution.
            final String updatedUri = appendMarketNavRefMarkerIfNotSet(uri, linkProtocol);
            intentLocal.putExtra(INTENT_EXTRAS_KEY_URI, updatedUri);

            recordCounter("MarkingPushNav", 1);
            return intentLocal;
        }

        private Intent createMarketingIntent(Context context, String destination, LinkProtocol linkProtocol) {
            // Both storeId and categoryId must be non-empty; if either is missing, the intent is
            // returned with no data, category or extras.
            String storeId = linkProtocol.getQueryArgs().get(INTENT_EXTRAS_KEY_STORE_ID);
            String categoryId = linkProtocol.getQueryArgs().get(INTENT_EXTRAS_KEY_CATEGORY_ID);

            Intent intent = new Intent(context, SplashActivity.class);

            if (!Strings.isNullOrEmpty(categoryId) && !Strings.isNullOrEmpty(storeId)) {
                MetricEvent metric;

                if (DESTINATION_SUBCATEGORIES.equals(destination)) {
                    intent.setData(Uri.parse(INTENT_DATA_NAV_SUBCATEGORIES));
                    metric = metricsFactory.createMetricEvent("IhmRichard-prod", "MarketingPushCategory");
                } else if (DESTINATION_PRODUCTLIST.equals(destination)) {
                    intent.setData(Uri.parse(INTENT_DATA_NAV_PRODUCT_LIST));
                    // The title comes from the query arguments and may be null; only the product
                    // list page gets it.
                    intent.putExtra(INTENT_EXTRAS_KEY_CATEGORY_TITLE, linkProtocol.getQueryArgs().get(INTENT_EXTRAS_KEY_CATEGORY_TITLE));
                    metric = metricsFactory.createMetricEvent("IhmRichard-prod", "MarkingPushProductList");
                } else {
                    // Fallback in case of unknown page
                    metric = metricsFactory.createMetricEvent("IhmRichard-prod", "MarketingPushKeyFallback");
                    // This branch records its own Count and returns the intent without data or
                    // extras.
                    metric.addCounter("Count", 1);
                    metricsFactory.record(metric);
                    return intent;
                }

                // One Count sample is recorded on a separate event per successful marketing route.
                metric.addCounter("Count", 1);
                metricsFactory.record(metric);
                // Category and extras are added only after the data URI for the route has been
                // chosen.
                intent.addCategory("com.amazon.ihm.richard.NOTIFICATIONS");
                intent.putExtra(INTENT_EXTRAS_KEY_STORE_ID, storeId);
                intent.putExtra(INTENT_EXTRAS_KEY_CATEGORY_ID, categoryId);
            }
            return intent;
        }

        private String appendMarketNavRefMarkerIfNotSet(String uri, LinkProtocol navLinkProtocol) {
            String updatedUri = uri;
            // An existing non-empty refMarker query argument is kept as is; otherwise the
            // marketing push ref marker is appended via DeepLinkManager. The null check on
            // getQueryArgs comes first so that get is never called on a null map.
            if (navLinkProtocol.getQueryArgs() == null ||
                    Strings.isNullOrEmpty(navLinkProtocol.getQueryArgs().get("refMarker"))) {

                updatedUri = DeepLinkManager.appendRefMarkerToUri(uri, RefMarkerConstants.MARKETING_PUSH_NOTIFICATION);
            }
            return updatedUri;
        }

        /**
         * Record a counter metric under the marketing push notification event.
         *
         * @param counterName The name of the counter metric to put to.
         * @param counterValue The value to put
         */
        private void recordCounter(String counterName, double counterValue) {
            // All counters share the "MarketingPushNotification" event name through MetricsHelper,
            // one record per call.
            MetricsHelper.recordCounter(metricsFactory, "MarketingPushNotification", counterName, counterValue);
        }
    }
}
