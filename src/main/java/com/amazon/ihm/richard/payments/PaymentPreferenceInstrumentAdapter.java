package com.amazon.ihm.richard.payments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter class for display a list of payment preferences.
 * It is a RecyclerView.Adapter implementation which allows us to display a header panel
 * with the list of payment instruments and a footer panel of an optional button at the end.
 */
public class PaymentPreferenceInstrumentAdapter<HEADER extends HeaderRecyclerViewAdapter.HeaderViewHolder, FOOTER extends HeaderRecyclerViewAdapter.FooterViewHolder> extends HeaderRecyclerViewAdapter<HEADER, PaymentPreferenceInstrumentsViewHolder, FOOTER> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentPreferenceInstrumentAdapter.class);
    private final List<PaymentPreferenceInstrument> paymentPreferenceInstruments;
    private final PaymentManagementInterface.ManageCardCallback manageCardCallback;
    private final PaymentManagementInterface.SelectedPaymentInstrumentCallback selectedPaymentInstrumentCallback;
    private PaymentPreferenceInstrument selectedPaymentPreferenceInstrument;
    private final AccessibilityHelper accessibilityHelper;

    /**
     * The list is copied, so pinning reorders only this adapter's list, not the caller's.
     */
    PaymentPreferenceInstrumentAdapter(List<PaymentPreferenceInstrument> paymentPreferenceInstruments,
                                       PaymentManagementInterface.ManageCardCallback manageCardCallback,
                                       PaymentManagementInterface.SelectedPaymentInstrumentCallback selectedPaymentInstrumentCallback,
                                       AccessibilityHelper accessibilityHelper) {
        // to avoid unknown side-effects, create local copy of the list
        this.paymentPreferenceInstruments = new ArrayList<>(paymentPreferenceInstruments);
        this.manageCardCallback = manageCardCallback;
        this.selectedPaymentInstrumentCallback = selectedPaymentInstrumentCallback;
        this.accessibilityHelper = accessibilityHelper;
    }

    @Override
    public void onBindContentViewHolder(PaymentPreferenceInstrumentsViewHolder holder, int position) {
        PaymentPreferenceInstrument paymentPreferenceInstrument = paymentPreferenceInstruments.get(position);
        // With no selection, equals(null) is false, so every row binds as unselected.
        holder.bind(paymentPreferenceInstrument, paymentPreferenceInstrument.equals(selectedPaymentPreferenceInstrument));
    }

    @Override
    public PaymentPreferenceInstrumentsViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_preference_entry, parent, false);
        // Each row routes taps through setSelectedPaymentPreferenceInstrument, so a tap redraws
        // the old and new rows, fires the outer callback and refreshes the footer.
        return new PaymentPreferenceInstrumentsViewHolder(view, new SelectedPaymentInstrumentCallback(), manageCardCallback, accessibilityHelper);
    }

    @Override
    public int getContentItemCount() {
        return paymentPreferenceInstruments.size();
    }

    /**
     * Gets the list of payment preferences for this adapter
     *
     * @return all payment preferences (which were passed in) for display by thi adapter
     */
    public List<PaymentPreferenceInstrument> getPaymentPreferenceInstruments() {
        // This is the adapter's own list. Changes made through it skip every notify call.
        return paymentPreferenceInstruments;
    }

    /**
     * Sets the selected payment preference instrument for this adapter.
     *
     * @param newSelectedPaymentPreferenceInstrument new payment preference instrument to select
     */
    public void setSelectedPaymentPreferenceInstrument(final PaymentPreferenceInstrument newSelectedPaymentPreferenceInstrument) {
        // Main thread only, because it notifies the RecyclerView.
        StricterMode.expectMainThread();

        final PaymentPreferenceInstrument oldSelectedPaymentPreferenceInstrument = selectedPaymentPreferenceInstrument;
        selectedPaymentPreferenceInstrument = newSelectedPaymentPreferenceInstrument;

        // The old row is redrawn to clear its mark, then the new row. Passing null clears the
        // selection.
        if (oldSelectedPaymentPreferenceInstrument != null)
            notifyPaymentPreferenceInstrumentChanged(oldSelectedPaymentPreferenceInstrument);

        if (selectedPaymentPreferenceInstrument != null)
            notifyPaymentPreferenceInstrumentChanged(selectedPaymentPreferenceInstrument);

        // Fires even when the selection is unchanged or null.
        selectedPaymentInstrumentCallback.call(newSelectedPaymentPreferenceInstrument);
        notifyFooterDataSetChanged();
    }

    /**
     * Sets the selected payment preference instrument for this adapter. This method finds the
     * instrument associated with the specified ID and selects it.
     *
     * @param newSelectedPaymentPreferenceInstrumentId instrument ID of the new payment
     * preference instrument to select
     */
    public void setSelectedPaymentPreferenceInstrument(String newSelectedPaymentPreferenceInstrumentId) {
        StricterMode.expectMainThread();

        // The first instrument with that id wins. An unknown id changes nothing and fires no
        // callback, and a null id throws NullPointerException.
        for (PaymentPreferenceInstrument instrument : paymentPreferenceInstruments) {
            if (newSelectedPaymentPreferenceInstrumentId.equals(instrument.getPaymentInstrument().getId())) {
                setSelectedPaymentPreferenceInstrument(instrument);
                break;
            }
        }
    }

    /**
     * Gets the selected payment preference instrument in this adapter
     *
     * @return selected payment instrument in this adapter.
     */
    public PaymentPreferenceInstrument getSelectedPaymentPreferenceInstrument() {
        return selectedPaymentPreferenceInstrument;
    }

    /**
     * Pin payment preference with the specified ID to the top of the list.
     *
     * @param paymentPreferenceInstrumentId instrument ID of the payment
     * preference instrument to pin to the top of the list for this adapter
     */
    public void pinPaymentPreferenceToTop(final String paymentPreferenceInstrumentId) {
        StricterMode.expectMainThread();

        // Moves the first match to index 0. Nothing is notified here, so the hosting view is not
        // redrawn by this call.
        for (int i = 0; i < paymentPreferenceInstruments.size(); i++) {
            PaymentPreferenceInstrument instrument = paymentPreferenceInstruments.get(i);
            if (paymentPreferenceInstrumentId.equals(instrument.getPaymentInstrument().getId())) {
                paymentPreferenceInstruments.remove(i);
                paymentPreferenceInstruments.add(0, instrument);
                return;
            }
        }

        // An unknown id leaves the order unchanged and is only logged.
        LOGGER.info("Could not find the payment preference to pin to the top {}. Payment instrument might have been deleted.", paymentPreferenceInstrumentId);
    }

    /**
     * Gets the payment preference with the specified ID from this adapter
     *
     * @param instrumentId ID to return payment instrument for
     * @return instrument associated with the specified ID or null.
     */
    public PaymentPreferenceInstrument getPaymentPreferenceInstrument(final String instrumentId) {
        StricterMode.expectMainThread();
        final int index = findPaymentInstrumentPosition(instrumentId);
        return (index == -1) ? null : paymentPreferenceInstruments.get(index);
    }

    /**
     * Causes the adapter to notify the view hosting this adapter that a payment preference instrument
     * has been updated.
     *
     * @param paymentPreferenceInstrument payment preference instrument to notify as changed the
     * view hosting this adapter.
     */
    public void notifyPaymentPreferenceInstrumentChanged(PaymentPreferenceInstrument paymentPreferenceInstrument) {
        // Matching is by id, so an instrument no longer in the list notifies nothing.
        final int index = findPaymentInstrumentPosition(paymentPreferenceInstrument.getPaymentInstrument().getId());
        if (index != -1) {
            notifyContentItemChanged(index);
        }
    }

    // returns -1 when failed to find position for instrumentId
    private int findPaymentInstrumentPosition(String instrumentId) {
        for (int i = 0; i < paymentPreferenceInstruments.size(); i++) {
            // Linear scan returning the first match. A null instrumentId throws
            // NullPointerException.
            if (instrumentId.equals(paymentPreferenceInstruments.get(i).getPaymentInstrument().getId())) {
                return i;
            }
        }

        return -1;
    }

    private class SelectedPaymentInstrumentCallback implements PaymentManagementInterface.SelectedPaymentInstrumentCallback {
        @Override
        public void call(PaymentPreferenceInstrument paymentPreferenceInstrument) {
            setSelectedPaymentPreferenceInstrument(paymentPreferenceInstrument);
        }
    }
}
