/*
 * Maps one flat list of RecyclerView positions onto up to three headers and three trip lists
 * (active, pending, charged), in the order listed in the class comment. getItemAtPosition walks a
 * position through that order and builds a TripSummaryItem whose type picks the holder in
 * onCreateViewHolder and the binding in onBindViewHolder. No header flag is stored: each header's
 * visibility is worked out from failedPaymentTotal or from whether its lists are empty. The
 * mutators expect the main thread and send insert or remove notifications at positions computed
 * from that same order, so getItemAtPosition, getItemCount, getHeaderPosition and appendTrips must
 * all agree on it.
 */
package com.amazon.ihm.richard.pasttrips;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter Adapter} for a {@code RecyclerView} which will display the
 * user's {@link DetailedShoppingTrip ShoppingTrips}, showing a different view type depending on the trip's state.
 *
 * The order of the displayed items is:
 *
 * ##Failed Payment header
 * ##Pending Header
 * ##Active Trips
 * ##Pending Trips
 * ##Charged Header
 * ##Charged Trips
 */
public final class TripListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TripListAdapter.class);

    /**
     * View type ids are returned by getItemViewType and passed back by RecyclerView to
     * onCreateViewHolder, so every value must be distinct and handled by both switches.
     */
    protected static final int VIEW_TYPE_FAILED_PAYMENT_HEADER = 0;
    protected static final int VIEW_TYPE_ACTIVE_ITEM = 1;
    protected static final int VIEW_TYPE_PENDING_HEADER = 2;
    protected static final int VIEW_TYPE_PENDING_CHECKOUT = 3;
    protected static final int VIEW_TYPE_PENDING_ITEM = 4;
    protected static final int VIEW_TYPE_CHARGED_HEADER = 5;
    protected static final int VIEW_TYPE_CHARGED_ITEM = 6;
    protected static final int VIEW_TYPE_ZERO_ITEM = 7;

    /**
     * Trips are only added through appendTrips, at the end of their list, so each list keeps
     * arrival order; only clearTrips removes them.
     */
    private final List<DetailedShoppingTrip> activeTrips = new ArrayList<>();
    private final List<DetailedShoppingTrip> pendingTrips = new ArrayList<>();
    private final List<DetailedShoppingTrip> chargedTrips = new ArrayList<>();
    /**
     * Given to every trip item holder except the zero-item holder.
     */
    private final TripSummaryListener tripSummaryListener;

    /**
     * A null value hides the failed-payment header; any non-null value shows it and is what the
     * header binds.
     */
    private String failedPaymentTotal;

    public TripListAdapter(TripSummaryListener tripSummaryListener) {
        this.tripSummaryListener = tripSummaryListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Rebuilds the item on every call, so the type reported here matches what onBindViewHolder
        // rebuilds for the same position only while the lists stay unchanged between the two
        // calls.
        return getItemAtPosition(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_FAILED_PAYMENT_HEADER: {
                View headerView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.trips_list_failed_payment_header, parent, false);
                return new FailedPaymentViewHolder(headerView);
            }
            // Active trips and pending trips in checkout use the same layout as other trips but a
            // different holder class.
            case VIEW_TYPE_ACTIVE_ITEM:
            case VIEW_TYPE_PENDING_CHECKOUT: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trips_list_item, parent, false);
                return new PreCheckoutTripViewHolder(tripSummaryListener, view);
            }
            case VIEW_TYPE_PENDING_HEADER: {
                View headerView =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_charges_pending_header, parent, false);
                return new TripSummariesHeaderViewHolder(headerView, R.id.trips_list_charges_pending_header,
                        R.string.trips_list_charges_pending_header);
            }
            case VIEW_TYPE_CHARGED_HEADER: {
                View headerView =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_charges_complete_header, parent, false);
                return new TripSummariesHeaderViewHolder(headerView, R.id.trips_list_charges_complete_header,
                        R.string.trips_list_charges_complete_header);
            }

            case VIEW_TYPE_PENDING_ITEM: {
                View pendingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.trips_list_item, parent, false);
                return new TripViewHolder(tripSummaryListener, pendingView);
            }
            case VIEW_TYPE_CHARGED_ITEM: {
                View pendingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.trips_list_item, parent, false);
                return new TripViewHolder(tripSummaryListener, pendingView);
            }
            case VIEW_TYPE_ZERO_ITEM: {
                View pendingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.trips_list_item, parent, false);
                return new ZeroItemTripViewHolder(pendingView);
            }
            default: {
                throw new IllegalStateException(
                        "Unexpected type " + viewType + " does not match any known view type");
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item is rebuilt from the position rather than read from the holder, and the cast in
        // each case relies on RecyclerView having created the holder for this same type.
        TripSummaryItem trip = getItemAtPosition(position);
        switch (trip.type) {
            case VIEW_TYPE_FAILED_PAYMENT_HEADER: {
                FailedPaymentViewHolder viewHolder = (FailedPaymentViewHolder) holder;
                viewHolder.bind(failedPaymentTotal);
                break;
            }
            case VIEW_TYPE_PENDING_HEADER: {
                TripSummariesHeaderViewHolder viewHolder = (TripSummariesHeaderViewHolder) holder;
                // The pending header sits above both the active and the pending sections, so it is
                // given their combined size.
                viewHolder.bind(activeTrips.size() + pendingTrips.size());
                break;
            }
            case VIEW_TYPE_CHARGED_HEADER: {
                TripSummariesHeaderViewHolder viewHolder = (TripSummariesHeaderViewHolder) holder;
                viewHolder.bind(chargedTrips.size());
                break;
            }
            case VIEW_TYPE_ZERO_ITEM: {
                ZeroItemTripViewHolder viewHolder = (ZeroItemTripViewHolder) holder;
                viewHolder.bind(trip);
                break;
            }
            case VIEW_TYPE_ACTIVE_ITEM:
            case VIEW_TYPE_PENDING_CHECKOUT:
            case VIEW_TYPE_PENDING_ITEM:
            case VIEW_TYPE_CHARGED_ITEM: {
                TripViewHolder viewHolder = (TripViewHolder) holder;
                viewHolder.bind(trip);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unexpected type: " + trip.type + " at position " + position);
            }
        }
    }

    /**
     * Consumes the position section by section, subtracting each header or list size until the
     * position falls inside one. Example with the failed header shown, 2 active, 1 pending and 3
     * charged trips: position 3 becomes 2 after the failed header, then 1 after the pending
     * header, then -1 after subtracting 2 active, so it resolves to active index 2 + (-1) = 1. The
     * position must be below getItemCount; otherwise the final charged lookup is out of range and
     * ArrayList.get throws.
     */
    private TripSummaryItem getItemAtPosition(int position) {
        if (isDisplayingHeader(VIEW_TYPE_FAILED_PAYMENT_HEADER)) {
            if (position == 0) {
                return new TripSummaryItem(VIEW_TYPE_FAILED_PAYMENT_HEADER);
            }
            --position;
        }

        if (isDisplayingHeader(VIEW_TYPE_PENDING_HEADER)) {
            if (position == 0) {
                return new TripSummaryItem(VIEW_TYPE_PENDING_HEADER);
            }
            --position;
        }

        // After subtracting the section size, a negative value means the position lies inside this
        // section and counts back from its end.
        position -= activeTrips.size();
        if (position < 0) {
            DetailedShoppingTrip trip = activeTrips.get(getIndex(activeTrips.size(), position));
            return new TripSummaryItem(VIEW_TYPE_ACTIVE_ITEM, trip);
        }

        position -= pendingTrips.size();
        if (position < 0) {
            DetailedShoppingTrip trip = pendingTrips.get(getIndex(pendingTrips.size(), position));
            // Pending trips can use one of three view types, chosen from the trip's state and
            // review state.
            return new TripSummaryItem(getPendingItemViewType(trip), trip);
        }

        if (isDisplayingHeader(VIEW_TYPE_CHARGED_HEADER)) {
            if (position == 0) {
                return new TripSummaryItem(VIEW_TYPE_CHARGED_HEADER);
            }
            --position;
        }

        position -= chargedTrips.size();

        // The position now lies past the active and pending trips and is a negative offset
        // from the end of the charged trips, so it can be used to fetch the charged trip directly

        DetailedShoppingTrip trip = chargedTrips.get(getIndex(chargedTrips.size(), position));
        return new TripSummaryItem(VIEW_TYPE_CHARGED_ITEM, trip);
    }

    /**
     * Checks the trip state first: CHECKOUT maps to the checkout type and FAILED_PAYMENT to a
     * plain pending item. Any other state falls through to the review state: NONE means checkout,
     * CILO or OTHER mean a pending item, or a zero-item row when TripUtils.isZeroItemTrip says so.
     * An unknown review state is reported through AndroidUtils.dCheck and then treated as
     * checkout. Both strings must be non-null, because a Java switch on a String dereferences it.
     */
    private int getPendingItemViewType(DetailedShoppingTrip trip) {
        switch (trip.getState()) {
            case "CHECKOUT": {
                return VIEW_TYPE_PENDING_CHECKOUT;
            }

            case "FAILED_PAYMENT": {
                return VIEW_TYPE_PENDING_ITEM;
            }
            default: { //Nothing to do, keep going
            }
        }
        switch (trip.getReviewState()) {
            case "NONE": {
                return VIEW_TYPE_PENDING_CHECKOUT;
            }

            case "CILO":
            case "OTHER": {
                if (TripUtils.isZeroItemTrip(trip)) {
                    return VIEW_TYPE_ZERO_ITEM;
                }
                return VIEW_TYPE_PENDING_ITEM;
            }

            default: {
                AndroidUtils.dCheck(LOGGER, "Unexpected trip state: {}, using default: VIEW_TYPE_PENDING_CHECKOUT", trip.getReviewState());
                return VIEW_TYPE_PENDING_CHECKOUT;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Must count exactly the rows that getItemAtPosition can resolve: one per visible header
        // plus every trip.
        return (isDisplayingHeader(VIEW_TYPE_FAILED_PAYMENT_HEADER) ? 1 : 0)
                + (isDisplayingHeader(VIEW_TYPE_PENDING_HEADER) ? 1 : 0)
                + (isDisplayingHeader(VIEW_TYPE_CHARGED_HEADER) ? 1 : 0)
                + getTripCount();
    }

    /**
     * Counts trips only, leaving out the headers.
     */
    public int getTripCount() {
        return 0
                + activeTrips.size()
                + pendingTrips.size()
                + chargedTrips.size();
    }

    /**
     * The failed-payment total is kept. A full data-set change is sent because both trip headers
     * disappear along with the trips.
     */
    public void clearTrips() {
        StricterMode.expectMainThread();
        activeTrips.clear();
        pendingTrips.clear();
        chargedTrips.clear();
        notifyDataSetChanged();
    }

    public void clearFailedPaymentData() {
        StricterMode.expectMainThread();
        // Setting the total to null is what hides the failed-payment header.
        failedPaymentTotal = null;
        notifyDataSetChanged();
    }

    /**
     * Visibility is read before the total changes so the insert or remove can be announced. A null
     * total hides the header and a non-null one shows it. Replacing one non-null total with
     * another returns false and sends no notification.
     */
    public boolean appendFailedPaymentHeader(String total) {
        StricterMode.expectMainThread();
        boolean wasShowingHeader = isDisplayingHeader(VIEW_TYPE_FAILED_PAYMENT_HEADER);
        failedPaymentTotal = total;
        return notifyHeaderVisibilityChangedIfNeeded(VIEW_TYPE_FAILED_PAYMENT_HEADER, wasShowingHeader);
    }

    public void appendTrips(List<DetailedShoppingTrip> trips) {
        StricterMode.expectMainThread();

        // Header visibility is captured before any trip is added, because adding the first trip to
        // a section makes its header visible.
        boolean wasShowingPendingHeader = isDisplayingHeader(VIEW_TYPE_PENDING_HEADER);
        boolean wasShowingChargedHeader = isDisplayingHeader(VIEW_TYPE_CHARGED_HEADER);

        // Offset for the failed-payment header, which is always at position 0 when shown.
        int position = failedPaymentTotal != null ? 1 : 0;
        // Headers that appear in this call are announced after the loop.
        int pendingHeader = wasShowingPendingHeader ? 1 : 0;
        int chargedHeader = wasShowingChargedHeader ? 1 : 0;
        // Each trip is appended to the end of its list, so its new row is the last one in its
        // section, counted as if only headers that were already showing came before it. Example
        // with the failed header and pending header already shown: adding a third active trip
        // gives 1 + 1 + 3 - 1 = 4.
        for (DetailedShoppingTrip trip : trips) {
            String state = trip.getState();
            switch (TripUtils.getDisplayableTripState(state)) {
                case PENDING: {
                    int insertedPosition;
                    if ("ACTIVE".equals(state)) {
                        activeTrips.add(trip);
                        insertedPosition = position + pendingHeader + activeTrips.size() - 1;
                    } else {
                        pendingTrips.add(trip);
                        insertedPosition = position + pendingHeader + activeTrips.size() + pendingTrips.size() - 1;
                    }
                    notifyItemInserted(insertedPosition);
                    break;
                }

                case COMPLETED: {
                    chargedTrips.add(trip);
                    // Example with the failed and both trip headers already shown, 2 active and 1
                    // pending trip: the third charged trip lands at 1 + 1 + 2 + 1 + 1 + 3 - 1 = 8,
                    // the last row.
                    notifyItemInserted(position + pendingHeader + activeTrips.size() + pendingTrips.size()
                            + chargedHeader + chargedTrips.size() - 1);
                    break;
                }

                default: {
                    // Trips whose displayable state is neither PENDING nor COMPLETED are not
                    // stored, so they are left out of every count and position.
                    LOGGER.debug("Filtering out and not displaying trip: " + trip);
                    break;
                }
            }
        }
        // An empty list cannot have changed any header, so the checks are skipped.
        if (!trips.isEmpty()) {
            notifyHeaderVisibilityChangedIfNeeded(VIEW_TYPE_PENDING_HEADER, wasShowingPendingHeader);
            notifyHeaderVisibilityChangedIfNeeded(VIEW_TYPE_CHARGED_HEADER, wasShowingChargedHeader);
        }
    }

    /**
     * Returns -1 when the type is not a header; a hidden header gets the position it would occupy.
     */
    private int getHeaderPosition(int viewType) {
        // The charged header follows every visible header before it and every active and pending
        // trip. With the failed and pending headers shown, 2 active and 1 pending trip, that is 1
        // + 1 + 3 = 5.
        switch (viewType) {
            case VIEW_TYPE_FAILED_PAYMENT_HEADER: {
                return 0;
            }
            case VIEW_TYPE_PENDING_HEADER: {
                return isDisplayingHeader(VIEW_TYPE_FAILED_PAYMENT_HEADER) ? 1 : 0;
            }
            case VIEW_TYPE_CHARGED_HEADER: {
                return (isDisplayingHeader(VIEW_TYPE_FAILED_PAYMENT_HEADER) ? 1 : 0)
                        + (isDisplayingHeader(VIEW_TYPE_PENDING_HEADER) ? 1 : 0)
                        + (activeTrips.size() + pendingTrips.size());
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Compares the visibility recorded before a change with the current one. Only when it flipped
     * does it insert or remove one row, at the position computed from the current data. Returns
     * whether it flipped.
     */
    private boolean notifyHeaderVisibilityChangedIfNeeded(
            int viewType, boolean oldState) {
        boolean newState = isDisplayingHeader(viewType);
        boolean visibilityChanged = oldState != newState;

        if (visibilityChanged) {
            final int headerPosition = getHeaderPosition(viewType);
            if (headerPosition == -1) {
                return true;
            }

            if (newState) {
                notifyItemInserted(headerPosition);
            } else {
                notifyItemRemoved(headerPosition);
            }
        }

        return visibilityChanged;
    }

    /**
     * Visibility is derived from the current data each time, so it can never drift from the lists
     * or the failed total.
     */
    private boolean isDisplayingHeader(int viewType) {
        switch (viewType) {
            case VIEW_TYPE_FAILED_PAYMENT_HEADER: {
                return failedPaymentTotal != null;
            }
            case VIEW_TYPE_PENDING_HEADER: {
                return !activeTrips.isEmpty() || !pendingTrips.isEmpty();
            }
            case VIEW_TYPE_CHARGED_HEADER: {
                return !chargedTrips.isEmpty();
            }
            default: {
                return false;
            }

        }
    }

    /**
     * Stops at the first trip with a listed state; an empty list gives false.
     */
    public boolean hasValidTrip(List<DetailedShoppingTrip> trips) {
        for (DetailedShoppingTrip trip : trips) {
            if (isValidTrip(trip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the trips that isValidTrip accepts; an empty list gives 0.
     */
    public int countValidTrips(List<DetailedShoppingTrip> trips) {
        int count = 0;
        for (DetailedShoppingTrip trip : trips) {
            if (isValidTrip(trip)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Accepts only the six named states; any other value gives false, and a null state throws
     * because the switch dereferences it.
     */
    private boolean isValidTrip(DetailedShoppingTrip trip) {
        switch(trip.getState()) {
            case "ACTIVE":
            case "VALIDATION":
            case "CHECKOUT":
            case "CONFIRMED":
            case "FINALIZED":
            case "FAILED_PAYMENT":
                return true;
            default:
                return false;
        }
    }

    /**
     * Turns a negative offset from the end of a list into an index: length 3 with offset -2 gives
     * 1.
     */
    private int getIndex(int length, int position) {
        return length + position;
    }


    /**
     * Pairs a view type with its trip; the trip is null for header items. A new instance is made
     * on every position lookup.
     */
    public static class TripSummaryItem {
        public final int type;
        public final DetailedShoppingTrip trip;

        public TripSummaryItem(int type) {
            this(type, null);
        }

        public TripSummaryItem(int type, DetailedShoppingTrip trip) {
            this.type = type;
            this.trip = trip;
        }
    }

    /**
     * Implemented by the adapter's owner and handed unchanged to the trip item holders.
     */
    public interface TripSummaryListener {
        /**
         * Implementer of this method should provide detailed view of the provided trip.
         * @param trip the tapped trip
         */
        void onTripSummaryTapped(DetailedShoppingTrip trip);
    }

}
