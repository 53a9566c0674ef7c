/*
 * Header row that renders the failed orders and a one-line summary of the amount owed. bind first
 * rebuilds the order list with one inflated row per order error, showing its date, total charge,
 * item count and the masked tail of the card it was charged to. It then sums the charges into the
 * summary text. Each card tail is found by looking up the error's instrument ID in the instrument
 * list, and metric counters for the list size are recorded on every bind.
 */
package com.amazon.ihm.richard.payments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.ihm.fence.PaymentInstrument;
import com.amazon.ihm.fence.purchase.Currency;
import com.amazon.ihm.fence.risk.OrderError;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.pasttrips.TripFormatUtils;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayBalanceHeaderViewHolder extends HeaderRecyclerViewAdapter.HeaderViewHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(PayBalanceHeaderViewHolder.class);

    @Bind(R.id.purchases) LinearLayout orderList;
    @Bind(R.id.payment_failure_summary) TextView paymentFailureSummary;

    private Context context;

    public PayBalanceHeaderViewHolder(final View itemView) {
        super(itemView);
        context = itemView.getContext();
        ButterKnife.bind(this, itemView);
    }

    public void bind(final List<PaymentPreferenceInstrument> paymentPreferenceInstruments,
                     final List<OrderError> orderErrors,
                     final MetricEvent metricEvent) {
        setOrderList(paymentPreferenceInstruments, orderErrors, metricEvent);
        final String balanceString = getTotalBalanceString(orderErrors);
        final String summaryString = context.getString(R.string.payment_failure_summary, balanceString);
        paymentFailureSummary.setText(summaryString);
    }

    private void setOrderList(final List<PaymentPreferenceInstrument> paymentPreferenceInstruments,
                              final List<OrderError> orderErrors,
                              final MetricEvent metricEvent) {
        // Clearing first keeps a rebind of a recycled header from stacking old rows under the new
        // ones.
        orderList.removeAllViews();

        LOGGER.debug("Rendering failed order list for {} orders.", orderErrors.size());
        // Records 1.0 when there are no failed orders and 0.0 otherwise, beside the raw count; for
        // example, three errors give 0.0 and 3.
        metricEvent.addCounter("EmptyFailedOrderList", orderErrors.size() == 0 ? 1.0 : 0.0);
        metricEvent.addCounter("FailedOrderListSize", orderErrors.size());

        // This fixed locale applies only to joining the day and date strings with a space.
        final Locale locale = new Locale("en", "US");
        for (final OrderError orderError : orderErrors) {
            // Milliseconds are cut down to seconds by integer division; for example, 1500 ms
            // becomes 1.
            final long orderTimestamp = orderError.getSessionStartTimeEpochMs() / 1000;
            final String tripDateString = String.format(locale, "%s %s", TripFormatUtils.getLocalDayString(orderTimestamp), TripFormatUtils.getLocalDateString(orderTimestamp));
            final String totalCost = TripFormatUtils.formatCurrency(orderError.getTotalCharges());
            // The quantity both selects the plural form and fills in the format argument.
            final String itemQuantity = context.getResources().getQuantityString(R.plurals.item_quantity, orderError.getItemQuantity(), orderError.getItemQuantity());
            final String cardTailString = getFormattedTailForPaymentInstrument(orderError.getPaymentInstrumentId(), paymentPreferenceInstruments);

            // Inflated with attachToRoot false and then added explicitly below, so each row gets
            // orderList's layout params and is appended once.
            View previousOrderRow = LayoutInflater.from(context).inflate(R.layout.order_list_row, orderList, false);
            ((TextView) previousOrderRow.findViewById(R.id.txt_date)).setText(tripDateString);
            ((TextView) previousOrderRow.findViewById(R.id.txt_total)).setText(totalCost);
            ((TextView) previousOrderRow.findViewById(R.id.txt_items)).setText(itemQuantity);
            ((TextView) previousOrderRow.findViewById(R.id.txt_tail)).setText(cardTailString);

            orderList.addView(previousOrderRow);
        }
    }

    /**
     * Sums the charges that share the first order's currency unit, and an empty list yields zero
     * in the default_currency_code unit. For example, charges of 5.00 and 3.50 in one unit give
     * 8.50, while a third charge in another unit is reported through dCheck and left out of the
     * sum.
     */
    private String getTotalBalanceString(final List<OrderError> orderErrors) {
        String unit;
        if (orderErrors.isEmpty()) {
            unit = context.getString(R.string.default_currency_code);
        } else {
            unit = orderErrors.get(0).getTotalCharges().getUnit();
        }
        BigDecimal sum = new BigDecimal(BigInteger.ZERO);
        for (final OrderError orderError : orderErrors) {
            final Currency charge = orderError.getTotalCharges();
            if (unit.equals(charge.getUnit())) {
                sum = sum.add(charge.getValue());
            } else {
                AndroidUtils.dCheck(LOGGER, String.format(Locale.getDefault(), "Can't sum currencies with different units '%s' != '%s'", unit, charge.getUnit()));
            }
        }
        return TripFormatUtils.formatCurrency(new Currency(unit, sum));
    }

    /**
     * Linear search by instrument ID, where the first match gives "*" plus its tail. With no
     * match, the error is logged and an empty string is returned, leaving that row's card cell
     * without text.
     */
    private String getFormattedTailForPaymentInstrument(final String paymentInstrumentId, final List<PaymentPreferenceInstrument> paymentPreferenceInstruments) {
        for (final PaymentPreferenceInstrument paymentPreferenceInstrument : paymentPreferenceInstruments) {
            final PaymentInstrument paymentInstrument = paymentPreferenceInstrument.getPaymentInstrument();
            if (paymentInstrument.getId().equals(paymentInstrumentId)) {
                return "*" + paymentInstrument.getTail();
            }
        }
        LOGGER.error("Could not find matching payment instrument '{}' in list '{}'", paymentInstrumentId, paymentPreferenceInstruments);
        return "";
    }
}
