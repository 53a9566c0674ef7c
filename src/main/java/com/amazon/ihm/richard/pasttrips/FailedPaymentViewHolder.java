/*
 * Row in the trip list that shows a payment-failure message and a button that opens
 * RichardActivity at the payment-failures settings target. The constructor binds the text field
 * through ButterKnife, so messageText is set before bind(String) can use it.
 */
package com.amazon.ihm.richard.pasttrips;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;

public class FailedPaymentViewHolder extends RecyclerView.ViewHolder {
    @Bind(R.id.payment_message_text)
    TextView messageText;

    public FailedPaymentViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    @OnClick(R.id.payment_message_button)
    public void onButtonClick() {
        Intent intent = new Intent(itemView.getContext(), RichardActivity.class);
        // The settings target travels as the intent's data URI, not as an extra, so the receiving
        // activity must read getData().
        intent.setData(Uri.parse("richard://settings/payments/failures"));
        itemView.getContext().startActivity(intent);
    }

    public void bind(String message) {
        // The message fills the format argument of the localized template string, which becomes
        // the row's text.
        String text = itemView.getResources().getString(R.string.payment_failure_trips_message, message);
        messageText.setText(text);
    }
}
