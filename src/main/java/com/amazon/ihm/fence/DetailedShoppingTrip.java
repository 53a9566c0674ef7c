/*
 * A full shopping trip: the base trip fields plus line items, subtotals with charge details,
 * overrides, refund total, savings and store address. Jackson builds it through the annotated
 * constructor, and the Immutables builder annotation generates a builder over that same
 * constructor. The collections are copied into Guava immutable collections, while equality and
 * hashing stay those of BaseShoppingTrip.
 */
package com.amazon.ihm.fence;

import com.amazon.ihm.fence.purchase.ChargeDetail;
import com.amazon.ihm.fence.purchase.Currency;
import com.amazon.ihm.fence.purchase.LineItem;
import com.amazon.ihm.richard.pasttrips.TripFormatUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.immutables.builder.Builder;

public class DetailedShoppingTrip extends BaseShoppingTrip {

    private final List<LineItem> lineItems;
    private final Map<String, Currency> subtotals;
    private final Map<String, List<ChargeDetail>> subtotalDetails;
    private final ShoppingTripOverrides overrides;
    private final Currency refundTotal;
    private final Currency totalSavings;
    private final BaseAddress storeAddress;

    @JsonCreator
    @Builder.Constructor
    public DetailedShoppingTrip(
            @JsonProperty("sessionId") String sessionId,
            @JsonProperty("purchaseId") String purchaseId,
            @JsonProperty("startTime") long startTime,
            @JsonProperty("endTime") long endTime,
            @JsonProperty("durationSeconds") Integer durationSeconds,
            @JsonProperty("store") com.amazon.ihm.fence.purchase.Store store,
            @JsonProperty("state") String state,
            @JsonProperty("reviewState") String reviewState,
            @JsonProperty("total") Currency total,
            @JsonProperty("lineItems") List<LineItem> lineItems,
            @JsonProperty("subtotals") Map<String, Currency> subtotals,
            @JsonProperty("subtotalDetails") Map<String, List<ChargeDetail>> subtotalDetails,
            @JsonProperty("overrides") ShoppingTripOverrides overrides,
            @JsonProperty("refundTotal") Currency refundTotal,
            @JsonProperty("totalSavings") Currency totalSavings,
            @JsonProperty("storeAddress") BaseAddress storeAddress) {
        super(sessionId, purchaseId, startTime, endTime, durationSeconds, store, state,
                reviewState, total);

        // Guava copyOf throws NullPointerException on a null collection or on null elements, keys
        // or values, so lineItems, subtotals and subtotalDetails must be present; later changes to
        // the caller's collections do not show here.
        this.lineItems = ImmutableList.copyOf(lineItems);
        this.subtotals = ImmutableMap.copyOf(subtotals);
        // Only the outer map is copied; each inner ChargeDetail list is kept as given.
        this.subtotalDetails = ImmutableMap.copyOf(subtotalDetails);
        this.overrides = overrides;
        this.refundTotal = refundTotal;
        this.totalSavings = totalSavings;
        this.storeAddress = storeAddress;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public Map<String, Currency> getSubtotals() {
        return subtotals;
    }

    public Map<String, List<ChargeDetail>> getSubtotalDetails() {
        return subtotalDetails;
    }

    public ShoppingTripOverrides getOverrides() {
        return overrides;
    }

    public Currency getRefundTotal() {
        return refundTotal;
    }

    public Currency getTotalSavings() {
        return totalSavings;
    }

    public BaseAddress getStoreAddress() {
        return storeAddress;
    }

    /**
     * Only the base fields count: two trips with the same session, purchase, store, start time and
     * states are equal even when their line items, subtotals or totals differ.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        // Uses getState and getReviewState, so null states print as VALIDATION and NONE, and those
        // getters then need a non-null store. The total is formatted through TripFormatUtils, and
        // the store, line items, refund total, savings and address are omitted.
        return MoreObjects.toStringHelper("Trip")
                .add("purchaseId", getPurchaseId())
                .add("startTime", getStartTime())
                .add("endTime", getEndTime())
                .add("durationSeconds", getDurationSeconds())
                .add("state", getState())
                .add("reviewState", getReviewState())
                .add("subtotals", getSubtotals())
                .add("subtotalDetails", getSubtotalDetails())
                .add("total", TripFormatUtils.formatCurrency(getTotal()))
                .add("overrides", getOverrides())
                .toString();
    }
}
