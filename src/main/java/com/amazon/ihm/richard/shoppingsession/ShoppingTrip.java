/*
 * Holds the identity of one shopping trip: a required store id and session id plus an optional
 * purchase id and order id. The static helpers convert trips to and from JSON text; a failure to
 * serialize or parse is logged and yields null instead of throwing, so callers must check for
 * null. Equality and hashing look only at the store and session ids, so the optional ids act as
 * extra data and not as identity.
 */
package com.amazon.ihm.richard.shoppingsession;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.richard.metrics.MetricsHelper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uniquely identifies a shopping trip.
 */
public class ShoppingTrip {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ShoppingTrip.class);

    /**
     * storeId and sessionId are never null after construction, because the constructor checks
     * them; purchaseId and orderId may be null.
     */
    private final String storeId;
    private final String sessionId;
    private final String purchaseId;
    private final String orderId;

    /**
     * Null purchase and order ids are left out rather than written, so fromJson reads them back as
     * null. For example, a trip with store "s1" and session "x9" becomes
     * {"storeId":"s1","sessionId":"x9"}. A JSONException is logged and gives null.
     */
    public static String toJson(ShoppingTrip trip) {
        try {
            JSONObject json = new JSONObject();
            json.put("storeId", trip.getStoreId());
            json.put("sessionId", trip.getSessionId());

            if (trip.getPurchaseId() != null) {
                json.put("purchaseId", trip.getPurchaseId());
            }
            if (trip.getOrderId() != null) {
                json.put("orderId", trip.getOrderId());
            }
            return json.toString();
        } catch (JSONException e) {
            LOGGER.error("Could not serialize shopping trip from " + trip, e);
            return null;
        }
    }

    /**
     * Malformed text is logged and gives null; valid text is handed to the JSONObject overload
     * below.
     */
    public static ShoppingTrip fromJson(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            return fromJson(jsonObj);
        } catch (JSONException e) {
            LOGGER.error("Could not deserialize shopping trip from " + json, e);
            return null;
        }
    }

    /**
     * Same as the overload below but records no metrics.
     */
    public static ShoppingTrip fromJson(JSONObject json) {
        return fromJson(json, null);
    }

    // Store and session ids fall back to the legacy field names "arg1" and "arg2".
    public static ShoppingTrip fromJson(JSONObject json, MetricEvent metricEvent) {
        try {
            // getString throws JSONException when neither key is present; that is caught below and
            // gives null. For example, {"arg1":"s1","arg2":"x9"} gives store "s1" and session
            // "x9".
            String storeId = json.getString(json.has("storeId") ? "storeId" : "arg1");
            String sessionId = json.getString(json.has("sessionId") ? "sessionId" : "arg2");
            // The optional ids are read only when their key exists, so an absent key becomes null
            // rather than an error.
            String purchaseId = json.has("purchaseId") ? json.getString("purchaseId") : null;
            String orderId = json.has("orderId") ? json.getString("orderId") : null;

            // The store id is recorded under the key "MarketplaceID"; the purchase and order ids
            // may be null when they are added.
            if (metricEvent != null) {
                metricEvent.addString("MarketplaceID", storeId);
                metricEvent.addString("sessionId", sessionId);
                metricEvent.addString("purchaseId", purchaseId);
                metricEvent.addString("orderId", orderId);
            }

            return new ShoppingTrip(storeId, sessionId, purchaseId, orderId);
        } catch (JSONException e) {
            LOGGER.error("Could not deserialize shopping trip from " + json.toString(), e);
            // On a parse failure the metric event, if one was given, is annotated with the
            // exception before null is returned.
            if (metricEvent != null) {
                MetricsHelper.annotate(metricEvent, e);
            }
            return null;
        }
    }

    public ShoppingTrip(String storeId, String sessionId) {
        this(storeId, sessionId, null, null);
    }

    public ShoppingTrip(String storeId, String sessionId, String purchaseId,
            String orderId) {
        // Throws NullPointerException for a null store or session id, so no trip can exist without
        // both.
        Preconditions.checkNotNull(storeId);
        this.storeId = storeId;
        Preconditions.checkNotNull(sessionId);
        this.sessionId = sessionId;
        this.purchaseId = purchaseId;
        this.orderId = orderId;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Only the store and session ids are compared, so two trips that differ only in purchase or
     * order id are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ShoppingTrip))
            return false;
        ShoppingTrip other = (ShoppingTrip) obj;
        return Objects.equal(storeId, other.storeId)
                && Objects.equal(sessionId, other.sessionId);
    }

    /**
     * Hashes the same two fields that equals compares, which keeps hash-based collections
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(storeId, sessionId);
    }

    /**
     * Includes all four fields, including the optional ids that equals ignores.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("storeId", storeId)
                .add("sessionId", sessionId).add("purchaseId", purchaseId)
                .add("orderId", orderId).toString();
    }
}
