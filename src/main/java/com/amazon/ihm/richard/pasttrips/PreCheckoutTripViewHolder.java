/*
 * Trip-list row for trips that are still active or awaiting checkout: it lets the base
 * TripViewHolder fill the row, then dims the time and date, replaces the item count with a status
 * message and hides the arrow. The constructor removes click handling, so these rows never open
 * trip details.
 */
package com.amazon.ihm.richard.pasttrips;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;

import java.util.Arrays;
import java.util.List;

public class PreCheckoutTripViewHolder extends TripViewHolder {
    @Bind(R.id.trips_list_item_arrow)
    View arrowIcon;

    public PreCheckoutTripViewHolder(TripListAdapter.TripSummaryListener listener, View view) {
        super(listener, view);
        ButterKnife.bind(this, view);
        // Clearing the listener and clickability after the base constructor keeps taps on a
        // pending trip from doing anything.
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    @Override
    public void bind(TripListAdapter.TripSummaryItem item) {
        // The base bind runs first, so the colours, text and visibility set below overwrite its
        // values.
        super.bind(item);

        List<TextView> dimmedViews = Arrays.asList(new TextView[]{
                timeText,
                dateText
        });

        Resources resources = itemView.getResources();
        for (TextView v : dimmedViews) {
            v.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.dimmed_text));
        }

        // Only the exact state "ACTIVE" picks the active message; any other state, including null,
        // shows the pending-checkout message.
        boolean isActive = "ACTIVE".equals(item.trip.getState());
        itemCountText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.pending_trip_text));
        itemCountText.setText(resources.getString(isActive ? R.string.trips_list_active_item_count_message : R.string.trips_list_pending_checkout_item_count_message));
        itemCountText.setAllCaps(false);
        // GONE also frees the arrow's layout space, not just its pixels.
        arrowIcon.setVisibility(View.GONE);
    }
}
