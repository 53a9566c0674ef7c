/*
 * Fills a receipt header row for one shopping trip with a free-trip marker, the trip start time
 * and a pluralized item count. The constructor looks up the three child views once, and bind sets
 * them from a DetailedShoppingTrip each time the reused row is shown.
 */
package com.amazon.ihm.richard.pasttrips;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.ShoppingTripOverrides;
import com.amazon.ihm.fence.trip.LineItemSummary;
import com.amazon.ihm.richard.R;

public class ReceiptHeaderViewHolder extends RecyclerView.ViewHolder {
    private final View freeTripView;
    private final TextView timeText;
    private final TextView countText;

    public ReceiptHeaderViewHolder(View view) {
        super(view);

        freeTripView = ButterKnife.findById(view, R.id.trip_details_free_trip);
        timeText = ButterKnife.findById(view, R.id.trips_list_item_time);
        countText = ButterKnife.findById(view, R.id.trips_list_item_count);
    }

    public void bind(DetailedShoppingTrip trip) {
        ShoppingTripOverrides tripOverrides = trip.getOverrides();
        // The marker shows only when overrides exist and doNotCharge is true; a trip with null
        // overrides counts as charged.
        if (tripOverrides != null && tripOverrides.doNotCharge()) {
            freeTripView.setVisibility(View.VISIBLE);
        } else {
            freeTripView.setVisibility(View.GONE);
        }

        int itemCount = getItemCount(trip);
        // itemCount is passed twice: once to choose the plural form and once as the format
        // argument.
        String itemQuantity = itemView.getContext().getResources()
                .getQuantityString(R.plurals.item_quantity, itemCount, itemCount);

        timeText.setText(TripFormatUtils.getTimeString(trip.getStartTime(), trip.getStore().getTimeZone()));
        countText.setText(itemQuantity);
    }

    private int getItemCount(DetailedShoppingTrip trip) {
        int itemCount = 0;
        for (LineItemSummary lineItemSummary : trip.getLineItems()) {
            // Negative quantities are clamped to zero so they can't reduce the total; quantities
            // 2, -1 and 3 give 5.
            itemCount += Math.max(0, lineItemSummary.getQuantity());
        }

        return itemCount;
    }
}
