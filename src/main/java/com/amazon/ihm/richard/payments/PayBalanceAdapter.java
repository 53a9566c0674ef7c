/*
 * Adapter for the balance payment screen that puts exactly one header and one footer around the
 * rows handled by PaymentPreferenceInstrumentAdapter. The header lists failed orders with their
 * total balance, and the footer holds the add or update card button. The form data is split at
 * construction: instruments go to the superclass and order errors stay here. When the header is
 * bound, it reads both lists back along with the metric event.
 */
package com.amazon.ihm.richard.payments;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.fence.risk.OrderError;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AccessibilityHelper;

import java.util.List;

/**
 * RecyclerView adapter for rendering the listing of possible payment methods and failed orders.
 */
public class PayBalanceAdapter extends PaymentPreferenceInstrumentAdapter<PayBalanceHeaderViewHolder, ManagePaymentFooterViewHolder> {

    private final List<OrderError> orderErrorList;
    private final PaymentManagementInterface.ManageCardCallback manageCardCallback;
    /**
     * Passed on to the header, which records counters for the failed order list each time it is
     * bound.
     */
    private final MetricEvent metricEvent;

    public PayBalanceAdapter(@NonNull final PayBalanceFormData data,
                             @NonNull final PaymentManagementInterface.ManageCardCallback manageCardCallback,
                             @NonNull final PaymentManagementInterface.SelectedPaymentInstrumentCallback selectedPaymentInstrumentCallback,
                             @NonNull final MetricEvent metricEvent,
                             @NonNull final AccessibilityHelper accessibilityHelper) {
        super(data.getPaymentPreferenceInstruments(), manageCardCallback, selectedPaymentInstrumentCallback, accessibilityHelper);
        this.orderErrorList = data.getOrderErrors();
        this.manageCardCallback = manageCardCallback;
        this.metricEvent = metricEvent;
    }

    @Override
    public PayBalanceHeaderViewHolder onCreateHeaderViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view to its parent itself.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pay_balance_header,
                        parent,
                        false);
        return new PayBalanceHeaderViewHolder(view);
    }

    @Override
    public ManagePaymentFooterViewHolder onCreateFooterViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_footer,
                        parent,
                        false);
        // The footer reuses the manage-card callback that was also given to the superclass, and is
        // labelled with the add or update card string.
        return new ManagePaymentFooterViewHolder(view, manageCardCallback, R.string.payment_add_update_card);
    }

    @Override
    public void onBindHeaderViewHolder(final PayBalanceHeaderViewHolder holder, final int position) {
        holder.bind(getPaymentPreferenceInstruments(), orderErrorList, metricEvent);
    }

    @Override
    public void onBindFooterViewHolder(final ManagePaymentFooterViewHolder holder, final int position) {
        holder.bind();
    }

    public List<OrderError> getOrderErrorList() {
        return orderErrorList;
    }

    /**
     * Always one footer and one header, whatever the data holds, so the header row is shown even
     * when there are no order errors.
     */
    @Override
    public int getFooterItemCount() {
        return 1;
    }

    @Override
    public int getHeaderItemCount() {
        return 1;
    }
}
