/*
 * Row for a trip that has no items. It reuses the parent's views and bind, but passes no listener
 * so no click handler is added, hides the arrow icon, and dims all three texts.
 */
package com.amazon.ihm.richard.pasttrips;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.amazon.ihm.richard.R;

public class ZeroItemTripViewHolder extends TripViewHolder {

    public ZeroItemTripViewHolder(final View rowView) {
        super(null, rowView);

        // The row can still take focus even though it does not react to clicks.
        rowView.setClickable(false);
        rowView.setFocusable(true);
        View arrowIcon = rowView.findViewById(R.id.trips_list_item_arrow);
        arrowIcon.setVisibility(View.GONE);
    }

    @Override
    public void bind(final TripListAdapter.TripSummaryItem tripSummaryItem) {
        // The colours are set after super.bind so they override both the default and the
        // failed-payment colours that the parent applies.
        super.bind(tripSummaryItem);

        timeText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.dimmed_text));
        dateText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.dimmed_text));
        itemCountText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.trips_list_zero_item_text));
    }
}
