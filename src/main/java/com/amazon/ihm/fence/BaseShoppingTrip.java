/*
 * Core record of a shopping trip: session and purchase ids, start and end times, duration, store,
 * trip and review states, and total. The state getters substitute defaults for null values, while
 * the unfiltered getters return the raw value. Equality and hashing use a subset of the fields,
 * and DetailedShoppingTrip inherits both unchanged.
 */
package com.amazon.ihm.fence;

import com.amazon.ihm.fence.purchase.Currency;
import com.google.common.base.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseShoppingTrip {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseShoppingTrip.class);

    private final String sessionId;
    private final String purchaseId;
    private final long startTime;
    private final long endTime;
    /**
     * Boxed Integer, so the duration may be null, unlike the primitive start and end times.
     */
    private final Integer durationSeconds;
    private final com.amazon.ihm.fence.purchase.Store store;
    private final String shoppingTripState;
    private final String reviewState;
    private final Currency total;

    /**
     * The constructor stores its arguments without checks; any of the references may be null.
     */
    public BaseShoppingTrip(String sessionId, String purchaseId, long startTime, long endTime,
            Integer durationSeconds, com.amazon.ihm.fence.purchase.Store store, String shoppingTripState,
            String reviewState, Currency total) {
        this.sessionId = sessionId;
        this.purchaseId = purchaseId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.durationSeconds = durationSeconds;
        this.store = store;
        this.shoppingTripState = shoppingTripState;
        this.reviewState = reviewState;
        this.total = total;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public com.amazon.ihm.fence.purchase.Store getStore() {
        return store;
    }

    /**
     * This method never returns a null value. If the state is null, then VALIDATION is assumed.
     */
    public String getState() {
        // The debug call reads store.getStoreId(), so this branch needs a non-null store.
        if (shoppingTripState == null) {
            LOGGER.debug(
                    "Shopping trip state was null for session {} and purchase {} for {}, setting to VALIDATION",
                    sessionId, purchaseId, store.getStoreId());
            return "VALIDATION";
        }
        return shoppingTripState;
    }

    /**
     * Returns the shopping trip state without any checks for nullity
     */
    public String getUnfilteredState() {
        // Returns null when no state was set, which lets a caller tell a missing state from an
        // actual VALIDATION value.
        return shoppingTripState;
    }

    /**
     * This method never returns a null value. If the review state is null, then NONE is assumed.
     */
    public String getReviewState() {
        // As with getState, the log arguments dereference store, so a null review state needs a
        // non-null store.
        if (reviewState == null) {
            LOGGER.debug(
                    "Shopping trip review state was null for session {} and purchase {} for {}, " +
                    "setting to NONE",
                    sessionId, purchaseId, store.getStoreId());
            return "NONE";
        }
        return reviewState;
    }

    /**
     * Returns the review state without any checks for nullity
     */
    public String getUnfilteredReviewState() {
        // May return null, unlike getReviewState, which substitutes NONE.
        return reviewState;
    }

    public Currency getTotal() {
        return total;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // getClass comparison means a DetailedShoppingTrip never equals a BaseShoppingTrip, even
        // when all compared fields match.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        BaseShoppingTrip trip = (BaseShoppingTrip) o;

        // endTime, durationSeconds and total are ignored, so trips that differ only in those
        // compare equal. The raw states are compared, so a trip with a null state differs from one
        // whose state is VALIDATION even though getState returns VALIDATION for both.
        if (!Objects.equal(store, trip.store)
                || !Objects.equal(startTime, trip.startTime)
                || !Objects.equal(sessionId, trip.sessionId)
                || !Objects.equal(purchaseId, trip.purchaseId)
                || !Objects.equal(shoppingTripState, trip.shoppingTripState)
                || !Objects.equal(reviewState, trip.reviewState)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares (the order differs but does not matter),
        // so both must change together to keep equal trips hashing alike.
        return Objects.hashCode(sessionId, store, startTime, purchaseId, shoppingTripState
                , reviewState);
    }
}
