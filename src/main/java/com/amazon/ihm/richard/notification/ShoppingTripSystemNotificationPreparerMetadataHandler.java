/*
 * Base for metadata handlers whose notifications concern a shopping trip. The constructor parses
 * the trip from the payload once, and the tag and display checks read that result. When parsing
 * gives null, the payload error is counted on the shared metric event, the handler reports no tag
 * and it declines display.
 */
package com.amazon.ihm.richard.notification;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.shoppingsession.ShoppingTrip;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.common.base.Preconditions;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract parser for notifications with Shopping Trip details.
 */
public abstract class ShoppingTripSystemNotificationPreparerMetadataHandler implements SystemNotificationPreparer.MetadataHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShoppingTripSystemNotificationPreparerMetadataHandler.class);

    /** Instance of {@code ShoppingTrip} to be used by the prepare notification context */
    protected ShoppingTrip shoppingTrip;

    /** {@code MetricEvent} instance to be used by the implementations of a {@link ShoppingTripSystemNotificationPreparerMetadataHandler} */
    protected final MetricEvent metricEvent;

    public ShoppingTripSystemNotificationPreparerMetadataHandler(final JSONObject metadata, final MetricEvent metricEvent) {
        this.metricEvent = Preconditions.checkNotNull(metricEvent);

        this.shoppingTrip = ShoppingTrip.fromJson(metadata, metricEvent);
        if (this.shoppingTrip == null) {
            AndroidUtils.dCheck(LOGGER, "Could not retrieve Shopping Trip information from the payload {}.", metadata);
            metricEvent.addCounter("Error", 1);
            metricEvent.addCounter(NotificationMetricsConstants.NOTIFICATION_PAYLOAD_ERROR, 1);
        }
    }

    @Override
    public String getNotificationTag() {
        if (shoppingTrip == null) {
            return null;
        }
        // The tag is storeId_sessionId; for example, store 12 and session 34 give "12_34". A later
        // notification for the same trip, with the same notification id, therefore replaces the
        // earlier one instead of stacking beside it.
        return NotificationUtils.buildNotificationTag(shoppingTrip);
    }

    @Override
    public boolean shouldDisplayNotification() {
        return shoppingTrip != null;
    }
}
