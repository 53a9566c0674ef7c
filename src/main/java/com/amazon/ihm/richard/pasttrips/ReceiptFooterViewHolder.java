/*
 * Fills the footer of a trip receipt from a DetailedShoppingTrip: charge rows, a total savings
 * row, a refund notice, an optional promotion ad, the store name and address, and the order ids.
 * The constructor binds the views once and wires the feedback and "learn more" links. Each call to
 * bind(trip, widgets) then recomputes every section for the given trip. It first decides whether
 * refunds are present, because that one flag drives both the charge rows and the refund notice.
 * Charge rows are built as FooterLineItem values whose amounts come from summing named subtotal
 * categories of the trip, then inflated into the table afresh.
 */
package com.amazon.ihm.richard.pasttrips;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.ihm.fence.Address;
import com.amazon.ihm.fence.BasePromotionWidgetContent;
import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.Widget;
import com.amazon.ihm.fence.purchase.ChargeDetail;
import com.amazon.ihm.fence.purchase.Currency;
import com.amazon.ihm.fence.purchase.LineItem;
import com.amazon.ihm.fence.purchase.Store;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.help.HelpContentNode;
import com.amazon.ihm.richard.help.QuestionAnswerFragment;
import com.amazon.ihm.richard.merch.MetricDecoratedWidget;
import com.amazon.ihm.richard.util.AddressFormatUtils;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.LinkSpan;
import com.amazon.ihm.richard.util.SpanUtils;
import com.amazon.ihm.richard.views.merch.PromotionView;
import com.amazon.ihm.snoo.LineItemRefund;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReceiptFooterViewHolder extends RecyclerView.ViewHolder {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ReceiptFooterViewHolder.class);
    /**
     * Refund reason codes that switch the refund notice to the variant with a return prompt. Any
     * other code, including null, leaves the plain notice.
     */
    private static final Set<String> RETURN_PROMPT_NEEDED_REASON_CODES =
            ImmutableSet.of("REASON_ITEM_QUALITY", "REASON_OTHER");
    /**
     * These views are assigned by ButterKnife.bind in the constructor and are non-null from then
     * on unless the binder's unbind runs.
     */
    @Bind(R.id.trip_details_refund_message)
    TextView refundMessageText;
    @Bind(R.id.trip_details_refund_message_holder)
    ViewGroup refundMessageHolder;
    @Bind(R.id.trip_details_order_id)
    TextView orderId;
    @Bind(R.id.trip_details_send_feedback)
    TextView sendFeedbackText;
    @Bind(R.id.refund_learn_more)
    TextView learnMoreTextView;
    @Bind(R.id.trip_details_savings_table)
    ViewGroup tripDetailsSavingsTable;
    @Bind(R.id.trip_details_savings_value)
    TextView tripDetailsSavingsValue;
    @Bind(R.id.store_name)
    TextView storeName;
    @Bind(R.id.store_address)
    TextView storeAddress;
    @Bind(R.id.receipt_footer_line_items)
    TableLayout receiptFooterLineItems;
    @Bind(R.id.ad_container)
    FrameLayout adContainer;
    /**
     * May be null; bindAdContainer then clears the ad slot rather than showing a widget.
     */
    private final TripDetailAdapter.ReceiptAdAdapter receiptAdAdapter;

    public ReceiptFooterViewHolder(
            View view,
            final TripDetailFragment.SendFeedbackCallback sendFeedbackCallback,
            final TripDetailAdapter.ReceiptAdAdapter receiptAdAdapter) {
        // Views must be bound before bindLearnMoreText and the click listener run, since both
        // touch bound fields. The feedback listener is set only once, so every trip this holder
        // later shows reports to the same callback.
        super(view);
        ButterKnife.bind(this, view);
        bindLearnMoreText(view);
        sendFeedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedbackCallback.onSendFeedback();
            }
        });
        this.receiptAdAdapter = receiptAdAdapter;
    }

    public void bind(DetailedShoppingTrip trip) {
        // Passing no widgets makes bindAdContainer empty the ad slot.
        bind(trip, null);
    }

    public void bind(DetailedShoppingTrip trip, ArrayList<Widget> receiptAdWidgets) {
        // Computed once so the charge rows and the refund notice cannot disagree about whether a
        // refund exists.
        boolean refundsPresent = areRefundsPresent(trip);
        bindReceiptFooterLineItems(trip, refundsPresent);
        showTotalSavingsIfPresent(trip);
        showRefundsPrompt(trip, refundsPresent);
        bindAdContainer(receiptAdWidgets);
        bindStoreName(trip.getStore());
        bindStoreAddress(trip.getStoreAddress());
        String purchaseId = trip.getPurchaseId();
        // Without a purchase id the order line is hidden, and a message naming the session and
        // store goes to AndroidUtils.dCheck. trip.getStore() must be non-null here, as it is in
        // bindStoreName.
        if (Strings.isNullOrEmpty(purchaseId)) {
            AndroidUtils.dCheck(
                    LOGGER,
                    "Session " + trip.getSessionId()
                            + " in " + trip.getStore().getStoreId() + " did not have a purchase ID");
            orderId.setVisibility(View.GONE);
        } else {
            // LinkedHashSet keeps first-seen order and drops repeats, so items with order ids A,
            // B, A show as A then B. The spoken forms are deduplicated separately: "1-2" and "12"
            // both become "1 2 ", giving two visible ids but one spoken entry.
            Set<String> orderIds = new LinkedHashSet<>();
            Set<String> orderIdContentDescriptions = new LinkedHashSet<>();

            // Line items with no order id are skipped. If none has one, the order line is still
            // shown, formatted around an empty list.
            for (LineItem lineItem: trip.getLineItems()) {
                if (lineItem.getOrderId() != null) {
                    orderIds.add(lineItem.getOrderId());
                    orderIdContentDescriptions.add(getOrderIdContentDescription(lineItem.getOrderId()));
                }
            }
            LOGGER.debug(
                        "Purchase ID: " + purchaseId + " " +
                        "Store ID: " + trip.getStore().getStoreId() + " " +
                        "Session ID: " + trip.getSessionId() + " " +
                        "Order IDs: " + orderIds.toString());
            String orderIdText = TextUtils.join(itemView.getResources().getString(R.string.trip_details_order_id_delimiter), orderIds);
            String orderIdContentDescription = TextUtils.join(itemView.getResources().getString(R.string.content_description_order_id_delimiter), orderIdContentDescriptions);

            orderId.setText(itemView.getResources().getString(R.string.trip_details_order_id, orderIdText));
            orderId.setContentDescription(itemView.getResources().getString(R.string.content_description_order_id, orderIdContentDescription));
            orderId.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Spells an order id out for screen readers by dropping hyphens and following every other
     * character with a space, so "12-3" becomes "1 2 3 ". A null or empty id is returned
     * unchanged.
     */
    private String getOrderIdContentDescription(String orderId) {
        if (TextUtils.isEmpty(orderId))
           return orderId;

        StringBuilder orderIdContentDescription = new StringBuilder();
        for (int i = 0; i < orderId.length(); i++) {
            if (orderId.charAt(i) != '-') {
                orderIdContentDescription.append(orderId.charAt(i));
                orderIdContentDescription.append(" ");
            }
        }
        return orderIdContentDescription.toString();
    }

    private void bindAdContainer(ArrayList<Widget> widgets) {
        // Every early exit clears the container, so a reused holder does not keep a previous
        // trip's ad. Only the first widget is ever considered.
        if (receiptAdAdapter == null || widgets == null || widgets.isEmpty()) {
            adContainer.removeAllViews();
            return;
        }

        Widget widget = widgets.get(0);
        if (!"PROMOTION".equalsIgnoreCase(widget.getType())) {
            adContainer.removeAllViews();
            return;
        }

        // The same decorated instance is passed to both the appearance callback and the click
        // listener. The cast below assumes a PROMOTION widget carries BasePromotionWidgetContent
        // and throws otherwise.
        MetricDecoratedWidget decoratedWidget =
                new MetricDecoratedWidget(widget, "mobile-1");
        Context context = itemView.getContext();
        PromotionView view = new PromotionView(context);
        BasePromotionWidgetContent content =
                (BasePromotionWidgetContent) decoratedWidget.getContent();

        view.setImage(content.getImageUrl());
        // The appearance is reported and the link attached only when both the link title and the
        // destination are non-empty. Otherwise the image is shown with no link and no report.
        if (!TextUtils.isEmpty(content.getLinkTitle()) &&
                !TextUtils.isEmpty(content.getDestination())) {
            receiptAdAdapter.onWidgetAppeared(decoratedWidget);
            View.OnClickListener onClickListener =
                    receiptAdAdapter.createOnReceiptAdClickedListener(
                            content.getDestination(), decoratedWidget);
            view.setLink(content.getLinkTitle(), onClickListener);
            view.unsetLinkExtraInfo();
        }
        // Old views are removed first, so the container holds exactly one PromotionView
        // afterwards.
        adContainer.removeAllViews();
        adContainer.addView(view);
    }

    private void bindStoreName(Store store) {
        // A null or empty name hides the view; any other name is placed into a format string.
        String storeNameValue = store.getName();
        if (TextUtils.isEmpty(storeNameValue)) {
            storeName.setVisibility(View.GONE);
        } else {
            String formattedStoreName = storeName.getContext().getString(
                    R.string.trip_details_footer_store_name_format, storeNameValue);
            storeName.setText(formattedStoreName);
            storeName.setVisibility(View.VISIBLE);
        }
    }

    private void bindStoreAddress(Address storeAddressValue) {
        // Hidden both for a null address and for one that formats to an empty single line.
        if (storeAddressValue == null) {
            storeAddress.setVisibility(View.GONE);
        } else {
            String formattedStoreAddress =
                    AddressFormatUtils.toSingleLineAddress(storeAddressValue);
            if (TextUtils.isEmpty(formattedStoreAddress)) {
                storeAddress.setVisibility(View.GONE);
            } else {
                storeAddress.setVisibility(View.VISIBLE);
                storeAddress.setText(formattedStoreAddress);
            }
        }
    }

    /**
     * Turns the "learn more" string into a clickable span. The click handler reads the cached help
     * content at tap time, not at bind time. It opens the first node whose metric name is
     * ReturnsAndRefunds as a QuestionAnswerFragment and returns. If no node matches, the tap does
     * nothing. The application context is cast to RichardApplication, so it must be one.
     */
    private void bindLearnMoreText(final View itemView) {
        Context context = itemView.getContext();
        String learnMore = context.getString(R.string.refund_learn_more);
        Spanned spannedLearnMore =
                SpanUtils.createSpannedFrom(learnMore, new LinkSpan(context, R.color.link, false) {

                    @Override
                    public void onClick(View view) {
                        Iterable<HelpContentNode> content = ((RichardApplication) itemView.getContext()
                                .getApplicationContext())
                                .getHelpContentCacheManager()
                                .getContent();
                        for (HelpContentNode node : content) {
                            if ("ReturnsAndRefunds".equals(node.getMetricName())) {
                                // Only a RichardActivity can load the fragment. Any other context,
                                // or an activity that fails isActivityValid, ends the click after
                                // logging.
                                if (!(itemView.getContext() instanceof RichardActivity)) {
                                    AndroidUtils.dCheck(LOGGER, "Not running in RichardActivity - can't route to FAQ.");
                                    return;
                                }
                                RichardActivity activity = (RichardActivity) itemView.getContext();
                                if (!AndroidUtils.isActivityValid(activity)) {
                                    LOGGER.error("Activity not valid while handling " +
                                            "'learn more about refunds' click.");
                                    return;
                                }
                                activity.loadFragment(QuestionAnswerFragment.newInstance(
                                        node.getQuestions(),
                                        node.getAnswers(),
                                        node.getCategoryName(),
                                        0,
                                        false));
                                return;
                            }
                        }
                    }
                });
        // LinkMovementMethod is what delivers taps to the span's onClick; without it the text
        // would not react.
        learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
        learnMoreTextView.setText(spannedLearnMore);
    }

    private void showRefundsPrompt(DetailedShoppingTrip trip, boolean refundsPresent) {
        // When there is no refund the holder is hidden, and the message text is left as it was.
        refundMessageHolder.setVisibility(refundsPresent ? View.VISIBLE : View.GONE);
        if (refundsPresent) {
            boolean isReturnPromptNeeded = isReturnPromptNeeded(trip);
            // The return-prompt variant is chosen if any line item has a refund whose reason code
            // is in RETURN_PROMPT_NEEDED_REASON_CODES.
            int messageId = isReturnPromptNeeded ? R.string.refund_indicator_with_return_prompt : R.string.refund_indicator;
            refundMessageText.setText(messageId);
        }
    }

    private void bindReceiptFooterLineItems(DetailedShoppingTrip trip,
            boolean refundsPresent) {
        // The table is cleared first so rebinding does not append duplicate rows.
        receiptFooterLineItems.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (FooterLineItem footerLineItem : createFooterLineItems(trip, refundsPresent)) {
            // Each row is inflated from the item's own layout without attaching, then added in
            // list order. Every such layout must contain both the title id and the value id.
            View footerLineItemView = inflater.inflate(footerLineItem.getLayoutId(),
                    receiptFooterLineItems, false);
            TextView title = ButterKnife.findById(footerLineItemView, R.id.receipt_footer_line_item_title);
            TextView value = ButterKnife.findById(footerLineItemView, R.id.receipt_footer_line_item_value);
            title.setText(footerLineItem.getTitle());
            value.setText(footerLineItem.getValue());

            receiptFooterLineItems.addView(footerLineItemView);
        }
    }

    /**
     * Rows come in this order: subtotal, promotions when non-zero, taxable fees, sales tax,
     * non-taxable fees, then the original total and the refund when refunds are present, and
     * finally the total. For example, a trip with a discount, tax, no fees and no refund yields
     * Subtotal, Promotions, Tax, Total.
     */
    private List<FooterLineItem> createFooterLineItems(DetailedShoppingTrip trip, boolean refundsPresent) {
        ImmutableList.Builder<FooterLineItem> footerLineItems = ImmutableList.builder();
        Context context = itemView.getContext();

        RegulatoryFees regulatoryFees = getRegulatoryFees(context, trip);

        // Subtotal.
        footerLineItems.add(new SubtotalLineItem(context, trip));

        // Promotions.
        Currency promotionsValue = sum(trip, "DISCOUNT", "DISCOUNTIMPUTATION");
        // Promotions are hidden when both categories are absent (sum returns null) and also when
        // they cancel out, such as -2.00 and 2.00. compareTo treats 0.00 as zero whatever its
        // scale.
        if (promotionsValue != null && promotionsValue.getValue().compareTo(BigDecimal.ZERO) != 0) {
            footerLineItems.add(new SimpleFooterLineItem(context, R.string.trip_details_promotions,
                    promotionsValue));
        }

        // Fees subject to sales tax.
        for (ChargeDetail regulatoryFee : regulatoryFees.taxableItems) {
            footerLineItems.add(new SimpleFooterLineItem(regulatoryFee.getTitle(), regulatoryFee.getAmount()));
        }

        // Sales tax.
        footerLineItems.add(new SalesTaxLineItem(context, trip));

        // Fees not subject to sales tax.
        for (ChargeDetail regulatoryFee : regulatoryFees.nonTaxableItems) {
            footerLineItems.add(new SimpleFooterLineItem(regulatoryFee.getTitle(), regulatoryFee.getAmount()));
        }

        if (refundsPresent) {
            footerLineItems.add(new OriginalTotalLineItem(context, trip));
            footerLineItems.add(new RefundLineItem(context, trip));
        }

        footerLineItems.add(new TotalLineItem(context, trip, refundsPresent));

        return footerLineItems.build();
    }

    /**
     * Prefers the detailed REGULATORYFEE charge list and falls back to the single REGULATORYFEE
     * subtotal as one row titled with the generic other-taxes string. With neither, there are no
     * fee rows. A detailed list that is present but empty also yields no rows and skips the
     * fallback. Splitting by isTaxable keeps the input order within each group.
     */
    private static RegulatoryFees getRegulatoryFees(Context context, DetailedShoppingTrip trip) {
        List<ChargeDetail> chargeDetails = null;
        Map<String, List<ChargeDetail>> subtotalDetails = trip.getSubtotalDetails();
        if (subtotalDetails != null) {
            chargeDetails = subtotalDetails.get("REGULATORYFEE");
        }

        if (chargeDetails == null) {
            Currency otherTaxesValue = trip.getSubtotals().get("REGULATORYFEE");
            if (otherTaxesValue != null) {
                LOGGER.debug("Detailed regulatory fees not present, falling back to generic fees.");
                String otherTaxes = context.getString(R.string.trip_details_other_taxes);
                chargeDetails = ImmutableList.of(new ChargeDetail(otherTaxes, otherTaxesValue, true));
            }
        }
        if (chargeDetails == null) {
            LOGGER.debug("No regulatory fees present.");
            chargeDetails = ImmutableList.of();
        }

        ImmutableList.Builder<ChargeDetail> taxableItems = ImmutableList.builder();
        ImmutableList.Builder<ChargeDetail> nonTaxableItems = ImmutableList.builder();
        for (ChargeDetail chargeDetail : chargeDetails) {
            if (chargeDetail.isTaxable()) {
                taxableItems.add(chargeDetail);
            } else {
                nonTaxableItems.add(chargeDetail);
            }
        }
        return new RegulatoryFees(taxableItems.build(), nonTaxableItems.build());
    }

    /**
     * Adds the subtotals of the given categories and skips absent ones. The unit is taken from the
     * last category present. The result is null only when no category is present, so a present
     * zero gives a zero Currency. Example: PRINCIPAL 10.00 with PRINCIPALIMPUTATION absent gives
     * 10.00.
     */
    private static Currency sum(DetailedShoppingTrip trip, String... categories) {
        BigDecimal total = BigDecimal.ZERO;
        String unit = null;
        for (String category : categories) {
            Currency currency = trip.getSubtotals().get(category);
            if (currency == null) {
                continue;
            }
            total = total.add(currency.getValue());
            unit = currency.getUnit();
        }
        if (unit != null) {
            return new Currency(unit, total);
        }
        return null;
    }

    /**
     * True only when a refund total exists and is non-zero; a negative total also counts.
     * compareTo treats 0.00 as zero.
     */
    private boolean areRefundsPresent(DetailedShoppingTrip trip) {
        Currency refundTotal = trip.getRefundTotal();
        if (refundTotal == null) {
            LOGGER.debug("No refund data for sessionId: {} and purchaseId: {}",
                    trip.getSessionId(), trip.getPurchaseId());
            return false;
        }

        BigDecimal refundAmount = refundTotal.getValue();
        LOGGER.debug("Refund total is {} {} for sessionId: {} and purchaseId: {}",
                refundTotal.getUnit(), refundAmount, trip.getSessionId(), trip.getPurchaseId());
        return refundAmount.compareTo(BigDecimal.ZERO) != 0;
    }

    private void showTotalSavingsIfPresent(DetailedShoppingTrip trip) {
        Currency totalSavings = trip.getTotalSavings();
        // Any non-null savings shows the table, including a zero amount.
        if (totalSavings == null) {
            tripDetailsSavingsTable.setVisibility(View.GONE);
        } else {
            tripDetailsSavingsValue.setText(
                    TripFormatUtils.formatCurrency(totalSavings.getUnit(), totalSavings.getValue()));
            tripDetailsSavingsTable.setVisibility(View.VISIBLE);
        }
    }

    private boolean isReturnPromptNeeded(DetailedShoppingTrip trip) {
        // find returns the default null when nothing matches, so this is true when at least one
        // line item needs the prompt.
        LineItem lineItem = Iterables.find(trip.getLineItems(),
                new Predicate<LineItem>() {
                    @Override
                    public boolean apply(LineItem lineItem) {
                        return isReturnPromptNeeded(lineItem);
                    }
                }, null);
        return lineItem != null;
    }

    private boolean isReturnPromptNeeded(LineItem lineItem) {
        List<LineItemRefund> lineItemRefunds = lineItem.getLineItemRefunds();
        // A line item with no refund list never needs the prompt.
        if (lineItemRefunds == null) {
            return false;
        }
        LineItemRefund lineItemRefund = Iterables.find(lineItemRefunds,
                new Predicate<LineItemRefund>() {
                    @Override
                    public boolean apply(LineItemRefund lineItemRefund) {
                        String reasonCode = lineItemRefund.getReasonCode();
                        return RETURN_PROMPT_NEEDED_REASON_CODES.contains(reasonCode);
                    }
                }, null);
        return lineItemRefund != null;
    }

    /**
     * One charge row: the layout to inflate plus the title and value text that
     * bindReceiptFooterLineItems places into it.
     */
    private interface FooterLineItem {
        int getLayoutId();
        CharSequence getTitle();
        CharSequence getValue();
    }

    /**
     * Fee rows listed before sales tax (taxable) and after it (non-taxable).
     */
    private static final class RegulatoryFees {
        private final List<ChargeDetail> taxableItems;
        private final List<ChargeDetail> nonTaxableItems;

        private RegulatoryFees(List<ChargeDetail> taxableItems,
                List<ChargeDetail> nonTaxableItems) {
            this.taxableItems = taxableItems;
            this.nonTaxableItems = nonTaxableItems;
        }
    }

    /**
     * All constructors end in the first one. Currency amounts are formatted with
     * TripFormatUtils.formatCurrency when the row is built, and the plain row layout is the
     * default.
     */
    private static class SimpleFooterLineItem implements FooterLineItem {
        private final CharSequence title;
        private final CharSequence value;
        private final int layoutId;

        SimpleFooterLineItem(CharSequence title, CharSequence value, int layoutId) {
            this.title = title;
            this.value = value;
            this.layoutId = layoutId;
        }

        SimpleFooterLineItem(Context context, int titleId, Currency value, int layoutId) {
            // context.getString yields a String, so this call resolves to the (CharSequence,
            // Currency, int) overload, which formats the amount.
            this(context.getString(titleId), value, layoutId);
        }

        SimpleFooterLineItem(Context context, int titleId, Currency value) {
            this(context, titleId, value, R.layout.receipt_footer_line_item);
        }

        SimpleFooterLineItem(CharSequence title, Currency value, int layoutId) {
            this(title, TripFormatUtils.formatCurrency(value), layoutId);
        }

        SimpleFooterLineItem(CharSequence title, Currency value) {
            this(title, TripFormatUtils.formatCurrency(value), R.layout.receipt_footer_line_item);
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public CharSequence getValue() {
            return value;
        }

        @Override
        public int getLayoutId() {
            return layoutId;
        }
    }

    private static final class SubtotalLineItem extends SimpleFooterLineItem {
        private SubtotalLineItem(Context context, DetailedShoppingTrip trip) {
            // Adds PRINCIPAL and PRINCIPALIMPUTATION. If both are absent, null is what reaches
            // formatCurrency.
            super(context, R.string.trip_details_subtotal,
                    sum(trip, "PRINCIPAL", "PRINCIPALIMPUTATION"));
        }
    }

    private static final class SalesTaxLineItem extends SimpleFooterLineItem {
        private SalesTaxLineItem(Context context, DetailedShoppingTrip trip) {
            // Adds TAX and TAXDISCOUNT. Like the subtotal, this row is always added, even when
            // both categories are absent.
            super(context, R.string.trip_details_tax, sum(trip, "TAX", "TAXDISCOUNT"));
        }
    }

    private static final class OriginalTotalLineItem extends SimpleFooterLineItem {
        private OriginalTotalLineItem(Context context, DetailedShoppingTrip trip) {
            // Shows the trip total unchanged, under the original-total label. It is added only
            // when refunds are present.
            super(context, R.string.trip_details_total_original, trip.getTotal());
        }
    }

    private static final class RefundLineItem extends SimpleFooterLineItem {
        private RefundLineItem(Context context, DetailedShoppingTrip trip) {
            super(context, R.string.trip_details_refund_total, getRefundTotal(trip));
        }

        /**
         * Called only when refunds are present, so the refund total is non-null. It is negated for
         * display, so a refund of 3.00 shows as -3.00.
         */
        private static Currency getRefundTotal(DetailedShoppingTrip trip) {
            Currency refundTotal = trip.getRefundTotal();
            return new Currency(refundTotal.getUnit(), refundTotal.getValue().negate());
        }
    }

    private static final class TotalLineItem extends SimpleFooterLineItem {
        private TotalLineItem(Context context, DetailedShoppingTrip trip, boolean refundPresent) {
            // Uses the bold row layout, and the title switches to the after-refund label when a
            // refund exists.
            super(context, getTitleResourceId(refundPresent), getTotal(trip, refundPresent),
                    R.layout.receipt_footer_line_item_bold);
        }

        /**
         * With a refund, the total minus the refund is given in the original total's unit: a total
         * of 12.00 with a 3.00 refund gives 9.00. Without a refund, the trip total is returned as
         * is.
         */
        private static Currency getTotal(DetailedShoppingTrip trip, boolean refundPresent) {
            if (refundPresent) {
                BigDecimal refundAmount = trip.getRefundTotal().getValue();
                Currency originalTotal = trip.getTotal();
                BigDecimal newTotal = originalTotal.getValue().subtract(refundAmount);
                return new Currency(originalTotal.getUnit(), newTotal);
            } else {
                return trip.getTotal();
            }
        }

        private static int getTitleResourceId(boolean refundPresent) {
            return refundPresent ? R.string.trip_details_total_after_refund
                    : R.string.trip_details_total;
        }
    }
}
