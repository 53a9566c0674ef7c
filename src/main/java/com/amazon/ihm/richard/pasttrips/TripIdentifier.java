package com.amazon.ihm.richard.pasttrips;

import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import org.joda.time.DateTime;

/**
 * Used to identify a {@link DetailedShoppingTrip} by its store id, a purchase id, a session id,
 * and a start time.
 */
public class TripIdentifier {
    /**
     * Trips always match on storeId; after that the purchaseId, then the sessionId, then the startTime
     * is compared, whichever is present first.
     */
    private final String storeId;
    /**
     * Fields are compared in this order after storeId: purchaseId, then sessionId, then startTime.
     * Each is used only when present.
     */
    private final String purchaseId;
    private final String sessionId;
    private final DateTime startTime;

    public TripIdentifier(final String storeId,
                          final DateTime startTime,
                          final String sessionId) {
        // A trip without a purchase id is matched by session id or start time.
        this(storeId, startTime, sessionId, null);
    }

    public TripIdentifier(final String storeId,
                          final DateTime startTime,
                          final String sessionId,
                          final String purchaseId) {
        this.storeId = storeId;
        this.startTime = startTime;
        this.sessionId = sessionId;
        this.purchaseId = purchaseId;
    }

    public String getStoreId() {
        return storeId;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(final Object o) {
        // Also returns false for null.
        if (!(o instanceof TripIdentifier)) {
            return false;
        }

        final TripIdentifier other = (TripIdentifier) o;

        //If the store ids do not match, there's no case this is a match, return false.
        if (!Objects.equal(this.storeId, other.storeId)) {
            return false;
        }

        // null and an empty string both count as no purchase id. If only one side has one, they
        // never match, even with equal session ids.
        final boolean usesPurchaseId = !Strings.isNullOrEmpty(this.purchaseId);
        if (usesPurchaseId != !Strings.isNullOrEmpty(other.purchaseId)) {
            return false;
        } else if (usesPurchaseId) { //they both have purchase ids depending on previous check, safe to compare.
            return Objects.equal(this.purchaseId, other.purchaseId);
        }

        // Neither has a purchase id; compare by sessionId if both have one, otherwise by startTime.
        final boolean usesSessionId = !Strings.isNullOrEmpty(this.sessionId);
        // Same rule for session ids: both must have one or neither.
        if (usesSessionId != !Strings.isNullOrEmpty(other.sessionId)) {
            return false;
        } else if (usesSessionId) {
            //They both have valid sessionIds; safe to compare whatever we've got
            return Objects.equal(this.sessionId, other.sessionId);
        }

        //Otherwise, neither has a purchase or session id, so compare start times.
        return Objects.equal(this.startTime, other.startTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal identifiers hash alike. Keep the
        // two in step.
        return Objects.hashCode(
                this.storeId,
                !Strings.isNullOrEmpty(this.purchaseId) ? this.purchaseId :
                        !Strings.isNullOrEmpty(this.sessionId) ? this.sessionId : this.startTime
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("store", this.storeId)
            .add("purchase", this.purchaseId)
            .add("session", this.sessionId)
            .add("startTime", this.startTime)
            .toString();
    }

    /**
     * Create a TripIdentifier from a supplied shopping trip.
     *
     * @param detailedShoppingTrip The shopping trip to identify.
     * @return The identifier for the supplied trip object.
     */
    public static TripIdentifier from(final DetailedShoppingTrip detailedShoppingTrip) {
        // The trip's store must be non-null, or this throws NullPointerException.
        return new TripIdentifier(detailedShoppingTrip.getStore().getStoreId(),
                new DateTime(detailedShoppingTrip.getStartTime()),
                detailedShoppingTrip.getSessionId(),
                detailedShoppingTrip.getPurchaseId()
        );
    }
}
