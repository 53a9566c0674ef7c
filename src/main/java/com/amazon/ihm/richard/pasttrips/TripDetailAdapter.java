/*
 * Renders one shopping trip as a list with a receipt header row, one product row per line item,
 * and a footer row. Rows map to data by offset: position 0 is the header, the last position is the
 * footer, and each position between them reads the line item at index position minus one. The trip
 * can be replaced on the main thread through updateDetailedShoppingTrip, after which every row is
 * rebound. A single selected product row is tracked in selectedPosition, updated by the callback
 * that each product holder receives, and passed into every product bind.
 */
package com.amazon.ihm.richard.pasttrips;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.android.common.logging.Logs;
import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.Widget;
import com.amazon.ihm.fence.purchase.LineItem;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.merch.MetricDecoratedWidget;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.FeatureHelper;

import java.util.ArrayList;

/**
 * Implementation of RecyclerView.Adapter to show the details of a transaction; the adapter sets the proper items to
 *  the RecyclerView.
 */
public class TripDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //region dependencies

    private static final String TAG = Logs.makeLogTag(TripDetailAdapter.class.getSimpleName());

    /**
     * Handed to every product view holder created here; the adapter never calls it itself.
     */
    private final ReceiptProductViewHolder.LineItemActionCallback lineItemActionCallback;
    /**
     * Passed only to the footer holder.
     */
    private final TripDetailFragment.SendFeedbackCallback sendFeedbackCallback;

    /**
     * Not final because updateDetailedShoppingTrip replaces it; getItemCount reads its line items,
     * so it and its line item list must be non-null whenever the list is laid out.
     */
    private DetailedShoppingTrip detailedShoppingTrip;

    private final AccessibilityHelper accessibilityHelper;
    /**
     * Built once in the constructor from feature settings and shared by all product holders, so a
     * change to those colors shows only in a newly created adapter.
     */
    private final ReceiptProductViewHolder.ActionButtonColors actionButtonColors;

    /**
     * The receipt ad widgets that will be rendered in the footer.
     */
    private final ArrayList<Widget> receiptAdWidgets;

    /**
     * Handles appearance and clicks of receipt ads shown in the footer.
     */
    public interface ReceiptAdAdapter {
        /**
         * Called when the receipt ad appears.
         */
        void onWidgetAppeared(MetricDecoratedWidget metricDecoratedWidget);

        /**
         * Creates an onclick listener for a receipt ad.
         *
         * @param ctaAction the cta action to perform when clicked.
         * @param metricDecoratedWidget a widget decorated with adids
         */
        View.OnClickListener createOnReceiptAdClickedListener(final String ctaAction,
                                                              final MetricDecoratedWidget metricDecoratedWidget);
    }

    /**
     * Shared by every product view holder. Choosing the row that is already selected clears the
     * selection to -1, while choosing another row first asks the old row to rebind as unselected
     * and then records the new position.
     */
    private final ProductSelectedCallback callback = new ProductSelectedCallback() {
        @Override
        public void onSelected(int position) {
            if (selectedPosition == position) {
                selectedPosition = -1;
            } else {
                // Only the previously selected row is notified here; the newly chosen row is not
                // notified by this callback.
                notifyItemChanged(selectedPosition);
                selectedPosition = position;
            }
        }
    };

    private final MetricsFactory metricsFactory;

    private final ReceiptAdAdapter receiptAdAdapter;

    //endregion

    static final int ITEM_VIEW_TYPE_HEADER = 1;
    /**
     * The three view type values returned by getItemViewType and switched on in
     * onCreateViewHolder; they only need to differ from one another.
     */
    static final int ITEM_VIEW_TYPE_PURCHASE = 2;
    static final int ITEM_VIEW_TYPE_FOOTER = 3;

    /**
     * The position of the currently selected item, or -1 if none is selected.
     */
    private int selectedPosition = -1;


    /**
     * Constructor for the transaction details adapter.
     *
     */
    public TripDetailAdapter(final Context context,
                             final ReceiptProductViewHolder.LineItemActionCallback lineItemActionCallback,
                             final TripDetailFragment.SendFeedbackCallback sendFeedbackCallback,
                             final DetailedShoppingTrip detailedShoppingTrip,
                             final FeatureManager featureManager,
                             final MetricsFactory metricsFactory,
                             final ReceiptAdAdapter receiptAdAdapter,
                             final ArrayList<Widget> receiptAdWidgets) {
        this.lineItemActionCallback = lineItemActionCallback;
        this.sendFeedbackCallback = sendFeedbackCallback;
        this.detailedShoppingTrip = detailedShoppingTrip;
        // The application context must be a RichardApplication, otherwise this cast throws
        // ClassCastException while the adapter is being built.
        this.accessibilityHelper = ((RichardApplication) context.getApplicationContext()).getAccessibilityHelper();
        this.actionButtonColors = new ReceiptProductViewHolder.ActionButtonColors(
                FeatureHelper.getReceiptRefundButtonColor(featureManager, context),
                FeatureHelper.getReceiptFeedbackButtonColor(featureManager, context));
        this.metricsFactory = metricsFactory;
        this.receiptAdWidgets = receiptAdWidgets;
        this.receiptAdAdapter = receiptAdAdapter;
    }

    /**
     * Updates the detailed shopping trip to show.  UI Thread.
     */
    public void updateDetailedShoppingTrip(final DetailedShoppingTrip newDetailedShoppingTrip) {
        // Asserts main-thread use, because a RecyclerView adapter must change its data and notify
        // on the UI thread.
        StricterMode.expectMainThread();
        detailedShoppingTrip = newDetailedShoppingTrip;
        // The number of line items may change, so the whole list is invalidated rather than
        // individual rows.
        notifyDataSetChanged();
    }

    /**
     * @return The current {@link DetailedShoppingTrip}
     */
    public DetailedShoppingTrip getDetailedShoppingTrip() {
        return detailedShoppingTrip;
    }

    //region RecyclerView.Adapter implementation

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type inflates its own layout without attaching it to the parent, leaving
        // RecyclerView to attach it.
        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER: {
                final View receiptHeaderView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.receipt_header, parent, false);
                return new ReceiptHeaderViewHolder(receiptHeaderView);
            }

            case ITEM_VIEW_TYPE_PURCHASE: {
                final View receiptProductView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.trip_detail_list_item, parent, false);
                return new ReceiptProductViewHolder(
                    lineItemActionCallback, receiptProductView, callback, actionButtonColors, metricsFactory
                );
            }

            case ITEM_VIEW_TYPE_FOOTER: {
                final View footerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.receipt_footer, parent, false);
                return new ReceiptFooterViewHolder(footerView, sendFeedbackCallback, receiptAdAdapter);
            }

            default:
                return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is checked first, so it is always the header. With three line items the count
        // is 5: positions 1 to 3 are purchases and 4 is the footer. With no line items the count
        // is 2: 0 is the header and 1 the footer.
        if (position == 0) {
            return ITEM_VIEW_TYPE_HEADER;
        }
        else if (position == getItemCount() - 1) {
            return ITEM_VIEW_TYPE_FOOTER;
        }
        return ITEM_VIEW_TYPE_PURCHASE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class rather than by view type, so every holder created above must
        // match one of these branches.
        if (holder instanceof ReceiptHeaderViewHolder) {
            ((ReceiptHeaderViewHolder) holder).bind(detailedShoppingTrip);
        } else if (holder instanceof ReceiptProductViewHolder) {
            ((ReceiptProductViewHolder) holder).bind(position, selectedPosition, detailedShoppingTrip,
                getLineItem(position));
            // Adds a labelled custom accessibility click action to each product row, applied again
            // on every bind because rows are recycled.
            accessibilityHelper.setCustomAccessibilityClickAction(holder.itemView,
                holder.itemView.getContext().getString(
                    R.string.trip_details_accesibility_view_more_options));

        } else if (holder instanceof ReceiptFooterViewHolder) {
            ((ReceiptFooterViewHolder) holder).bind(detailedShoppingTrip, receiptAdWidgets);
        } else {
            throw new IllegalArgumentException("ViewHolder type must be " +
                    "HeaderViewHolder or ProductViewHolder");
        }
    }

    /**
     * Adds two rows for the header and footer; for example, 4 line items give 6 rows.
     */
    @Override
    public int getItemCount() {
        //One element corresponds to the header
        //One element corresponds to the footer
        return detailedShoppingTrip.getLineItems().size() + 2;
    }

    //endregion

    //region helpers

    /**
     * @return The {@link LineItem} for the given position.
     * @throws IllegalArgumentException if the given position corresponds to the header
     * or footer view holder.
     */
    private LineItem getLineItem(int position) {
        // Position 1 maps to index 0. With 2 line items the count is 4, so position 2 reads index
        // 1 and position 3 throws as the footer.
        if (position == 0) {
            throw new IllegalArgumentException("Position 0 should be a header view");
        } else if (position == getItemCount() - 1) {
            throw new IllegalArgumentException("Last position should be a footer view");
        } else {
            return detailedShoppingTrip.getLineItems().get(position - 1);
        }
    }

    /**
     * Notifies the adapter which product row was selected.
     */
    public interface ProductSelectedCallback {
        /**
         * Receives the adapter position of the product row the user chose.
         */
        void onSelected(int position);
    }

    //endregion
}
