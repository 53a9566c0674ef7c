/*
 * Specializes the instrument adapter with exactly one header row and one footer row. The header
 * holds the payment prompt and a learn-more link. The footer holds a manage-card button wired to
 * the same callback given to the base class.
 */
package com.amazon.ihm.richard.payments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AccessibilityHelper;

import java.util.List;

public class PaymentPreferenceAdapter extends PaymentPreferenceInstrumentAdapter<PaymentPreferenceHeaderViewHolder, ManagePaymentFooterViewHolder> {
    private final PaymentManagementInterface.ManageCardCallback manageCardCallback;
    private boolean isFirstTimeFlow;
    private FeatureManager featureManager;

    public PaymentPreferenceAdapter(List<PaymentPreferenceInstrument> paymentPreferenceInstruments,
                                    PaymentManagementInterface.ManageCardCallback manageCardCallback,
                                    PaymentManagementInterface.SelectedPaymentInstrumentCallback selectedPaymentInstrumentCallback,
                                    boolean isFirstTimeFlow,
                                    AccessibilityHelper accessibilityHelper,
                                    FeatureManager featureManager) {
        // The base class copies the list and keeps its own callbacks; manageCardCallback is also
        // kept here because the base field is private and the footer needs it.
        super(paymentPreferenceInstruments, manageCardCallback, selectedPaymentInstrumentCallback, accessibilityHelper);
        this.manageCardCallback = manageCardCallback;
        this.isFirstTimeFlow = isFirstTimeFlow;
        this.featureManager = featureManager;
    }

    @Override
    public PaymentPreferenceHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_preference_header, parent, false);
        // The first-time flag goes to the header so the FAQ fragment opened from its link receives
        // it.
        return new PaymentPreferenceHeaderViewHolder(view, isFirstTimeFlow, featureManager);
    }

    @Override
    public ManagePaymentFooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_footer, parent, false);
        // The footer button runs manageCardCallback and is labelled with the manage-card string.
        return new ManagePaymentFooterViewHolder(view, manageCardCallback, R.string.payment_preference_manage_payment_card);
    }

    @Override
    public void onBindHeaderViewHolder(PaymentPreferenceHeaderViewHolder holder, int position) {
        // Each bind re-runs view binding and rebuilds the header text from the feature manager.
        holder.bind();
    }

    @Override
    public void onBindFooterViewHolder(ManagePaymentFooterViewHolder holder, int position) {
        holder.bind();
    }

    @Override
    public int getFooterItemCount() {
        return 1;
    }

    @Override
    public int getHeaderItemCount() {
        return 1;
    }
}
