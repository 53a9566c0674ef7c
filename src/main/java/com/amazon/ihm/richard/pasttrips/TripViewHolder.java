/*
 * Holds one row of the past trips list. The constructor looks up the time, date and item-count
 * views and, when given a listener, makes a row click report the trip that was bound last. bind
 * fills the views from a trip, then sets the text colours either to the error colour or back to
 * the defaults. The trip field is the state shared between bind and the click handler, so a click
 * before the first bind reports null.
 */
package com.amazon.ihm.richard.pasttrips;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.trip.LineItemSummary;
import com.amazon.ihm.richard.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A view holder for a trip summary in the Past Trips fragment list view
 */
public class TripViewHolder extends RecyclerView.ViewHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(TripViewHolder.class);

    protected final TextView timeText;
    protected final TextView dateText;
    protected final TextView itemCountText;
    /**
     * Assigned at the end of each bind and read by the click handler, so a reused row always
     * reports the trip it currently shows.
     */
    protected DetailedShoppingTrip trip;

    public TripViewHolder(final TripListAdapter.TripSummaryListener tripSummaryListener, final View rowView) {
        super(rowView);

        timeText = (TextView) ButterKnife.findById(rowView, R.id.trips_list_item_time);
        dateText = (TextView) ButterKnife.findById(rowView, R.id.trips_list_item_date);
        itemCountText = (TextView) ButterKnife.findById(rowView, R.id.trips_list_item_count);

        // With a null listener the row gets no click handler at all; the zero-item subclass relies
        // on this.
        if (tripSummaryListener != null) {
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    LOGGER.debug("Clicked trip summary: " + trip);
                    tripSummaryListener.onTripSummaryTapped(trip);
                }
            });
        }
    }

    /**
     * Binds the specified trip to the view elements inside this view holder
     * @param tripSummaryItem Trip
     */
    public void bind(final TripListAdapter.TripSummaryItem tripSummaryItem) {
        final DetailedShoppingTrip trip = tripSummaryItem.trip;

        // The count is the sum of quantities, not the number of lines: 2 apples and 1 pear give 3.
        // numItems is passed twice, once to pick the plural form and once as the format argument.
        final int numItems = getItemCount(trip);
        final String quantityString = itemView.getContext().getResources().getQuantityString(R.plurals.item_quantity,
                numItems, numItems);

        // populate the view elements
        final String timeString = TripFormatUtils.getTimeString(trip.getStartTime(), trip.getStore().getTimeZone());
        this.timeText.setText(timeString);
        this.dateText.setText(TripFormatUtils.getLocalLongDayShortDateString(trip.getStartTime()));
        this.itemCountText.setText(quantityString);

        // change this style to indicate a failed payment
        if ("FAILED_PAYMENT".equals(trip.getState())) {
            LOGGER.debug("TripListAdapter changing color to red for trip at {}", timeString);
            final int errColor = ContextCompat.getColor(itemView.getContext(), R.color.trips_list_error);
            this.dateText.setTextColor(errColor);
            this.itemCountText.setTextColor(errColor);
        } else {
            //This view holder may be re-used, reset any color that may have changed.
            this.dateText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.base));
            this.itemCountText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.secondary));
        }

        // Stored last, so the click handler sees this trip only after the views have been filled.
        this.trip = trip;
    }

    private int getItemCount(DetailedShoppingTrip trip) {
        int totalItemCount = 0;
        for (final LineItemSummary item : trip.getLineItems()) {
            // Negative quantities count as 0, so quantities 2, -1 and 1 give 3.
            totalItemCount += Math.max(0, item.getQuantity());
        }
        return totalItemCount;
    }
}
