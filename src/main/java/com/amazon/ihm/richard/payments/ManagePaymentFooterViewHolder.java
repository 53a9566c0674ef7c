/*
 * Footer row with one text button whose label the adapter chooses and whose click runs a
 * manage-card callback. The constructor looks up the button and sets its text, but bind must be
 * called afterwards to attach the click listener; until then a tap does nothing.
 */
package com.amazon.ihm.richard.payments;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;

/**
 * Footer view holder with a button for managing payment cards.
 */
public class ManagePaymentFooterViewHolder extends HeaderRecyclerViewAdapter.FooterViewHolder {
    private final PaymentManagementInterface.ManageCardCallback manageCardCallback;

    @Bind(R.id.payment_preference_manage_payment_cards) TextView manageCardButton;

    public ManagePaymentFooterViewHolder(final View itemView,
                                         @NonNull final PaymentManagementInterface.ManageCardCallback manageCardCallback,
                                         @StringRes final int manageCardButtonText) {
        super(itemView);

        this.manageCardCallback = manageCardCallback;
        // The button is looked up directly with ButterKnife.findById rather than through
        // ButterKnife.bind, so the field is set before setText runs on the next line.
        this.manageCardButton = (TextView) ButterKnife.findById(itemView,
                R.id.payment_preference_manage_payment_cards);
        this.manageCardButton.setText(manageCardButtonText);
    }

    /**
     * Bind this ViewHolder.
     */
    public void bind() {
        manageCardButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                manageCardCallback.call();
                            }
                        }
                        );

    }
}
