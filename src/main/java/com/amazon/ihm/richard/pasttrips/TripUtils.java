/*
 * Static helpers that classify a shopping trip by its state and review-state strings, decide how
 * far a line item may be decremented, fetch a trip with non-positive quantities removed, and
 * collect or prefetch product image URLs. The state checks are separate predicates that other
 * helpers combine; for instance, both decrement helpers consult isTripPendingCharge before the
 * per-item eligibility map. The public list filter and getDetailedShoppingTrip both go through the
 * private per-trip filter, which rebuilds a trip keeping only items with quantity above zero.
 * prefetchTripImages checks the connection first, then reuses getTripDetailImagesFrom and
 * schedules one low-priority task.
 */
package com.amazon.ihm.richard.pasttrips;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.GetDetailedShoppingTripByPurchaseIdInput;
import com.amazon.ihm.fence.purchase.LineItem;
import com.amazon.ihm.fence.purchase.Product;
import com.amazon.ihm.richard.concurrency.TaskPriority;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.util.MSAImageHelper;
import com.amazon.ihm.snoo.LineItemEditEligibility;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TripUtils {
    /**
     * Passed as numImages to mean no cap; any negative value behaves the same, because only a
     * value above zero applies a limit.
     */
    public static final int NO_LIMIT = -1;

    private static final Logger LOGGER = LoggerFactory.getLogger(TripUtils.class);

    private TripUtils() { }

    /**
     * A null trip gives false; otherwise true when the review state is CILO or OTHER, or the state
     * is ACTIVE. The decrement helpers use this to treat every item as fully removable.
     */
    public static boolean isTripPendingCharge(final DetailedShoppingTrip trip) {
        if (trip != null) {
            return "CILO".equals(trip.getReviewState())
                    || "OTHER".equals(trip.getReviewState())
                    || "ACTIVE".equals(trip.getState());
        }
        return false;
    }

    /**
     * A VALIDATION trip only qualifies with review state CILO or OTHER, so VALIDATION with review
     * NONE gives false, while CONFIRMED, FAILED_PAYMENT and FINALIZED qualify whatever the review
     * state is.
     */
    public static boolean isUserInteractable(final DetailedShoppingTrip trip) {
        if (trip != null) {
            return "CONFIRMED".equals(trip.getState())
                    || "FAILED_PAYMENT".equals(trip.getState())
                    || "FINALIZED".equals(trip.getState())
                    || ("VALIDATION".equals(trip.getState())
                            && ("CILO".equals(trip.getReviewState()) || "OTHER".equals(trip.getReviewState())));
        }
        return false;
    }

    /**
     * All three conditions must hold: no line items, state VALIDATION, and a review state other
     * than NONE. A null review state passes the last check, and a null trip gives false.
     */
    public static boolean isZeroItemTrip(final DetailedShoppingTrip trip) {
        return trip != null
                && trip.getLineItems().isEmpty()
                && "VALIDATION".equals(trip.getState())
                && !"NONE".equals(trip.getReviewState());
    }

    /**
     * Null, CANCELLED and any state not listed fall through to HIDDEN, so a state value unknown
     * here is never shown as pending or completed.
     */
    public static DisplayableTripState getDisplayableTripState(final String tripState) {
        if (tripState == null) {
            return DisplayableTripState.HIDDEN;
        }

        switch (tripState) {
            case "ACTIVE":
            case "FAILED_PAYMENT":
            case "CHECKOUT":
            case "VALIDATION":
                return DisplayableTripState.PENDING;
            case "CONFIRMED":
            case "FINALIZED":
                return DisplayableTripState.COMPLETED;
            case "CANCELLED":
            default:
                return DisplayableTripState.HIDDEN;
        }
    }

    /**
     * A pending-charge trip is always ELIGIBLE and the item is not touched. Otherwise an entry in
     * eligibilityMap for the item's id wins; without one, the item's own eligibility status is
     * used, and NOT_REQUESTED replaces it when that status is null.
     */
    public static String getDecrementEligibilityStatus(final DetailedShoppingTrip trip,
                                                       final LineItem item,
                                                       final Map<String, LineItemEditEligibility> eligibilityMap) {
        if (isTripPendingCharge(trip)) {
            return "ELIGIBLE";
        } else {
            final String lineItemId = item.getLineItemId();
            return eligibilityMap != null && eligibilityMap.get(lineItemId) != null
                    ? eligibilityMap.get(lineItemId).getDecrementEligibilityStatus()
                    : MoreObjects.firstNonNull(item.getLineItemEditEligibility().getDecrementEligibilityStatus(), "NOT_REQUESTED");
        }
    }

    /**
     * The item id is read before the branch, so item must be non-null in both cases. For a
     * pending-charge trip the whole quantity can be removed (quantity 3 gives 3); otherwise the
     * map entry's maximum is used, or 0 when the map is null or has no entry. Unlike the status
     * helper, this does not fall back to the item's own eligibility.
     */
    public static int getMaxDecrementQuantity(final DetailedShoppingTrip trip,
                                              final LineItem item,
                                              final Map<String, LineItemEditEligibility> eligibilityMap) {
        final String lineItemId = item.getLineItemId();
        if (isTripPendingCharge(trip)) {
            return item.getQuantity();
        } else {
            return eligibilityMap != null && eligibilityMap.get(lineItemId) != null
                    ? eligibilityMap.get(lineItemId).getDecrementMaxQuantity()
                    : 0;
        }
    }

    /**
     * Returns true at the first item with positive quantity and no charges; items with quantity
     * zero or below are ignored. The trip must be non-null.
     */
    public static boolean isTripUnchargeable(DetailedShoppingTrip trip) {
        for (LineItem item : trip.getLineItems()) {
            if (item.getQuantity() > 0 && item.getCharges().isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The fetched trip goes through the private filter, so callers never see items with quantity
     * zero or below.
     */
    public static DetailedShoppingTrip getDetailedShoppingTrip(FenceClient fenceClient, String purchaseId) {
        final GetDetailedShoppingTripByPurchaseIdInput input = new GetDetailedShoppingTripByPurchaseIdInput(purchaseId);
        return filterNegativeQuantities(fenceClient.newGetShoppingTripByPurchaseIdCall().call(input).getDetailedShoppingTrip());
    }

    /**
     * Removals are allowed in CILO review or in a refundable state. Unlike the predicates above,
     * these helpers have no null check, so trip must be non-null.
     */
    public static boolean isTripEligibleForRemovals(final DetailedShoppingTrip trip) {
        return isTripInCiLo(trip) || isEligibleForRefund(trip);
    }

    public static boolean isTripInCiLo(final DetailedShoppingTrip trip) {
        return "CILO".equals(trip.getReviewState());
    }

    public static boolean isEligibleForRefund(final DetailedShoppingTrip trip) {
        return "CONFIRMED".equals(trip.getState()) || "FINALIZED".equals(trip.getState());
    }

    /**
     * Narrower than isEligibleForRefund: a CONFIRMED trip may be refunded but is not yet expected
     * to carry refund data.
     */
    public static boolean isRefundDataExpected(final DetailedShoppingTrip trip) {
        return "FINALIZED".equals(trip.getState());
    }

    /**
     * Builds a new immutable list in the same order, with each trip rebuilt by the private
     * overload; the input list and its trips are left unchanged.
     */
    public static List<DetailedShoppingTrip> filterNegativeQuantities(final List<DetailedShoppingTrip> trips) {
        ImmutableList.Builder<DetailedShoppingTrip> tripsBuilder = ImmutableList.builder();
        for (DetailedShoppingTrip tripMaybePositive : trips) {
            tripsBuilder.add(filterNegativeQuantities(tripMaybePositive));
        }
        return tripsBuilder.build();
    }

    /**
     * Same as the three-argument form with no cap on the number of URLs.
     */
    public static Set<String> getTripDetailImagesFrom(final Collection<LineItem> lineItems,
                                                      final int imageDimensions) {
        return TripUtils.getTripDetailImagesFrom(lineItems, imageDimensions, NO_LIMIT);
    }

    /**
     * numImages of 0 returns an empty set at once, above zero caps the result, and below zero
     * applies no cap.
     */
    public static Set<String> getTripDetailImagesFrom(final Collection<LineItem> lineItems,
                                                      final int imageDimensions,
                                                      final int numImages) {
        if (numImages == 0) {
            return Collections.emptySet();
        }

        // Each item maps to its product's image URL resized to a square of imageDimensions. An
        // item with no product maps to null and is dropped by the filter below.
        final FluentIterable<String> imageUrls = FluentIterable.from(lineItems)
               .transform(new Function<LineItem, String>() {
                   @Override
                   public String apply(LineItem lineItem) {
                       final Product p = lineItem.getProduct();
                       return p == null ? null
                               : MSAImageHelper.getMSAUrlForSquareSize(p.getImageUrl(),
                                                                      imageDimensions);
                   }
               })
               .filter(new Predicate<String>() {
                   @Override
                   public boolean apply(String s) {
                       return s != null;
                   }
               });

        // The chain is lazy and runs here. The cap applies before duplicates collapse, so with
        // numImages 3 and URLs a, a, b, c the set holds only a and b. toSet keeps the order in
        // which URLs were first seen.
        return (numImages > 0 ? imageUrls.limit(numImages) : imageUrls).toSet();
    }

    /**
     * Returns false without scheduling anything when there is no active network or the active one
     * is mobile. Otherwise it returns true, even when no image URL was found and no task was
     * scheduled.
     */
    public static boolean prefetchTripImages(final Context context,
                                             final TaskScheduler taskScheduler,
                                             final DetailedShoppingTrip trip,
                                             final int numItems,
                                             final int imageDimensions,
                                             final int boundsWidth,
                                             MetricEvent metricEvent) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Both counters are recorded as 0 up front so every event carries both, whichever branch
        // runs; the matching cancel branch then adds 1.
        if (metricEvent != null) {
            metricEvent.addCounter("TripImagesPrefetchCancelled_NoNetwork", 0);
            metricEvent.addCounter("TripImagesPrefetchCancelled_MobileNetwork", 0);
        }

        // A null result means there is no active connection.
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            if (metricEvent != null) {
                metricEvent.addCounter("TripImagesPrefetchCancelled_NoNetwork", 1);
            }

            LOGGER.debug("Not prefetching images because there is no network.");
            return false;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            if (metricEvent != null) {
                metricEvent.addCounter("TripImagesPrefetchCancelled_MobileNetwork", 1);
            }

            LOGGER.debug("Not prefetching images because we're currently connected to a mobile network.");
            return false;
        }

        final Set<String> imageUrls = getTripDetailImagesFrom(trip.getLineItems(), imageDimensions,
                numItems);
        // The task is scheduled only when at least one URL was found, and it runs at low priority.
        if (!imageUrls.isEmpty()) {
            taskScheduler.schedule(new PrefetchImagesTask(context, imageUrls,
                            new PrefetchImagesTask.Bounds(boundsWidth, imageDimensions),
                            "ReceiptReadyNotificationPrefetch"),
                    TaskPriority.LOW);
        }
        return true;
    }

    public enum DisplayableTripState {
        PENDING,
        COMPLETED,
        HIDDEN
    }

    /**
     * Copies every field into a new trip and replaces the line items with those of quantity above
     * zero, keeping their order. For example, items with quantities 2, 0 and -1 leave only the
     * first. The list is presized to the original item count.
     */
    private static DetailedShoppingTrip filterNegativeQuantities(DetailedShoppingTrip trip) {
        List<LineItem> onlyPositiveQuantityLineItems = new ArrayList<>(trip.getLineItems().size());

        for (LineItem lineItem : trip.getLineItems()) {
            if (lineItem.getQuantity() > 0) {
                onlyPositiveQuantityLineItems.add(lineItem);
            }
        }

        return new DetailedShoppingTrip(trip.getSessionId(),
                trip.getPurchaseId(),
                trip.getStartTime(),
                trip.getEndTime(),
                trip.getDurationSeconds(),
                trip.getStore(),
                trip.getState(),
                trip.getReviewState(),
                trip.getTotal(),
                onlyPositiveQuantityLineItems,
                trip.getSubtotals(),
                trip.getSubtotalDetails(),
                trip.getOverrides(),
                trip.getRefundTotal(),
                trip.getTotalSavings(),
                trip.getStoreAddress());
    }
}
