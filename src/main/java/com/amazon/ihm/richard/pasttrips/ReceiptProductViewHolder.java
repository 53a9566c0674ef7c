/*
 * Shows one purchased line item in a trip receipt and manages a slide-left state that reveals
 * refund and feedback buttons. ButterKnife fills the view fields in the constructor. bind then
 * sets the name, price details, total principal price, image, fee text and summed refund, and it
 * aligns the row's slide state with the position the adapter reports as selected. Tapping the row
 * animates the slide and reports its position through ProductSelectedCallback, and tapping a
 * revealed button forwards the action, trip and item to LineItemActionCallback. The flags
 * isSelected and isAnimating are shared by bind, the row click handler and the animation
 * listeners.
 */
package com.amazon.ihm.richard.pasttrips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.fence.DetailedShoppingTrip;
import com.amazon.ihm.fence.purchase.Charge;
import com.amazon.ihm.fence.purchase.Currency;
import com.amazon.ihm.fence.purchase.LineItem;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.metrics.InstrumentedGlide;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.ErrorReporter;
import com.amazon.ihm.richard.util.MSAImageHelper;
import com.amazon.ihm.richard.util.SpanUtils;
import com.amazon.ihm.richard.util.TextViewWithFont;
import com.amazon.ihm.snoo.ReversalComponentDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptProductViewHolder extends RecyclerView.ViewHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptProductViewHolder.class);
    /**
     * Receives the adapter position of each tapped row.
     */
    private final TripDetailAdapter.ProductSelectedCallback callback;

    /**
     * ReceiptProductViewHolder$$ViewBinder writes these fields directly, so they must stay
     * non-private and keep the types its casts expect.
     */
    @Bind(R.id.purchase_details_container)
    View purchaseDetailsContainer;
    @Bind(R.id.purchase_product_image)
    ImageView productImage;
    @Bind(R.id.purchase_product_name)
    TextView nameText;
    @Bind(R.id.purchase_product_price_details)
    TextView priceDetailsText;
    @Bind(R.id.purchase_product_price)
    TextView priceText;
    @Bind(R.id.hidden_action)
    ViewGroup hiddenAction;
    @Bind(R.id.action_feedback)
    ReceiptProductActionView feedbackActionView;
    @Bind(R.id.action_refund)
    ReceiptProductActionView refundActionView;
    @Bind(R.id.fee_message_text)
    TextViewWithFont feeMessage;
    @Bind(R.id.refund_summed_data)
    LinearLayout summedRefunds;
    @Bind(R.id.refund_summed_value_text)
    TextView summedRefundsText;

    /**
     * The distance in pixels the content slides left to expose the hidden actions, taken from the
     * hidden action width dimension.
     */
    private final int selectedShiftPx;
    private final MetricsFactory metricsFactory;

    /**
     * Whether this holder's views are currently shifted. It tracks the view's own state, not the
     * adapter's choice.
     */
    private boolean isSelected;
    /**
     * Blocks row taps while a slide is running. It is cleared by the animator end listeners and by
     * bind.
     */
    private boolean isAnimating;
    private final LineItemActionCallback lineItemActionCallback;

    public ReceiptProductViewHolder(LineItemActionCallback lineItemActionCallback, View view, TripDetailAdapter.ProductSelectedCallback callback,
                                    ActionButtonColors actionButtonColors, MetricsFactory metricsFactory) {
        super(view);
        // Binding must come first, because the following lines use the bound action views.
        ButterKnife.bind(this, view);

        this.lineItemActionCallback = lineItemActionCallback;

        this.callback = callback;

        feedbackActionView.setBackgroundColor(actionButtonColors.feedbackActionColor);
        refundActionView.setBackgroundColor(actionButtonColors.refundActionColor);
        selectedShiftPx = view.getResources().getDimensionPixelSize(R.dimen.trip_detail_hidden_actions_width);

        this.metricsFactory = metricsFactory;
    }

    /**
     * position is this row's index and selectedPosition is the row the adapter treats as selected.
     * A recycled holder may arrive with isSelected left over from an earlier item, which is
     * reconciled below without animation.
     */
    public void bind(final int position, final int selectedPosition, final DetailedShoppingTrip trip, final LineItem item) {
        nameText.setText(item.getProduct().getTitle());
        // A quantity above one shows "quantity x unit price". A single item shows only the
        // crossed-out original price, if there is one.
        if (item.getQuantity() > 1) {
            showQuantityAtUnitPriceText(item, trip);
        } else {
            showOriginalPriceIfPresent(item);
        }

        // priceText gets the PRINCIPAL charge from the item's total charges, not the per-unit
        // charges.
        String principal = getChargesPrincipal(item, trip);
        priceText.setText(principal);

        int productImageSize = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.trip_detail_product_image_size);
        // The image is requested at a square size matching the on-screen dimension.
        String productImageUrl = MSAImageHelper.getMSAUrlForSquareSize(item.getProduct().getImageUrl(), productImageSize);
        InstrumentedGlide
                .load(itemView.getContext(), productImageUrl, "ReceiptProductImageDownload", "Receipt.Detail.Image")
                .placeholder(R.drawable.loading_image)
                .error(R.drawable.no_image)
                .into(productImage);

        // The listener is replaced on every bind, so the captured position always belongs to the
        // current item.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAnimating) {
                    return;
                }
                isAnimating = true;
                // toggleSelection reads isSelected before it is flipped, so the slide starts from
                // the current state. Flipping afterwards records the new state.
                toggleSelection(true);
                isSelected = !isSelected;
                callback.onSelected(position);
            }
        });

        initializeHiddenAction(trip, item);

        // The parent view provides which child is selected; move this row
        // to that state without animation if it differs.
        boolean isSelectedMaybe = (position == selectedPosition);

        // A recycled holder left open (isSelected true) and bound at position 3 while
        // selectedPosition is 5 snaps closed with a zero-length slide.
        if (isSelectedMaybe != isSelected) {
            toggleSelection(false);
            isSelected = isSelectedMaybe;
        }

        // Cleared so the rebound row accepts taps right away, even if a slide started before this
        // bind is still running.
        isAnimating = false;
        displayRefundDataIfPresent(item, trip);
        setFeeMessage(item);
    }

    private void setFeeMessage(LineItem lineItem) {
        // isEmpty treats both null and an empty fee string as no fee.
        if (!TextUtils.isEmpty(lineItem.getFeeDisplayString())) {
            feeMessage.setVisibility(View.VISIBLE);
            feeMessage.setText(lineItem.getFeeDisplayString());
        } else {
            feeMessage.setVisibility(View.GONE);
        }
    }

    private void showQuantityAtUnitPriceText(LineItem lineItem, DetailedShoppingTrip trip) {
        // Without per-unit charges only the details text is cleared and the price color set.
        // Visibility is left as it was.
        if (lineItem.getChargesPerUnit() == null) {
            AndroidUtils.dCheck(LOGGER, "No charges per unit available for {}", lineItem.getProduct() != null ? lineItem.getProduct().getAsin() : "(null)");
            priceDetailsText.setText("");
            // The price colour still reflects a strikethrough price even when the unit breakdown
            // can't be shown.
            setHighlightText(priceText, lineItem.getStrikethroughPrice() != null);
            return;
        }

        // The unit price is the PRINCIPAL charge from the per-unit charge list.
        String unitPrice = getChargesPerUnitPrincipal(lineItem, trip);
        LOGGER.debug("PurchaseId: {}, Unit price: {} for Asin: {}", trip.getPurchaseId(), unitPrice, lineItem.getProduct().getAsin());

        // The format string uses ^1 and ^2 placeholders, which expandTemplate fills with the bold
        // quantity and the price text.
        String quantityAtUnitPriceFormat = priceDetailsText.getContext().getString(R.string.trip_details_quantity_and_price);
        // Build single "Quantity x Unit price" string with text spans.
        CharSequence quantity = SpanUtils.createSpannedFrom(String.valueOf(lineItem.getQuantity()), new StyleSpan(Typeface.BOLD));
        SpannableStringBuilder price = SpannableStringBuilder.valueOf(unitPrice);

        final boolean withStrikethrough;
        final Currency strikethroughPrice = lineItem.getStrikethroughPrice();
        if (strikethroughPrice != null) {
            withStrikethrough = true;
        } else {
            withStrikethrough = false;
        }

        // Suppose formatCurrency gives "$5.00" for the strikethrough price and the unit price is
        // "$4.00". The price becomes "$5.00 $4.00", with only the first amount struck through.
        if (withStrikethrough) {
            SpannableStringBuilder strikethroughText = SpannableStringBuilder.valueOf(
                    SpanUtils.createSpannedFrom(
                            TripFormatUtils.formatCurrency(strikethroughPrice),
                            new StrikethroughSpan()));
            strikethroughText.append(" ");
            price.insert(0, strikethroughText);
        }

        setHighlightText(priceText, withStrikethrough);

        CharSequence quantityAtUnitPrice = TextUtils.expandTemplate(quantityAtUnitPriceFormat, quantity, price);

        priceDetailsText.setText(quantityAtUnitPrice);
        // Visibility is set explicitly because the single-quantity path may have left this
        // recycled view INVISIBLE.
        priceDetailsText.setVisibility(View.VISIBLE);
    }

    /**
     * Even for a single quantity, an item might have a discount
     */
    private void showOriginalPriceIfPresent(LineItem lineItem) {
        final boolean withStrikethrough;
        final Currency strikethroughPrice = lineItem.getStrikethroughPrice();
        if (strikethroughPrice != null) {
            withStrikethrough = true;
        } else {
            withStrikethrough = false;
        }

        // Without a strikethrough price the old text is not cleared; the view is only hidden
        // below.
        if (withStrikethrough) {
            Spanned kentuckyClassic = SpanUtils.createSpannedFrom(TripFormatUtils.formatCurrency(strikethroughPrice), new StrikethroughSpan());
            priceDetailsText.setText(kentuckyClassic);
        }

        setHighlightText(priceText, withStrikethrough);

        // INVISIBLE keeps the view's layout space, unlike GONE.
        int visibility = withStrikethrough ? View.VISIBLE : View.INVISIBLE;
        priceDetailsText.setVisibility(visibility);
    }

    /**
     * Uses the highlight colour for discounted items and the base colour otherwise.
     */
    private void setHighlightText(TextView textView, boolean withStrikethrough) {
        final int textColorResId;
        if (withStrikethrough) {
            textColorResId = R.color.trip_detail_highlight;
        } else {
            textColorResId = R.color.base;
        }
        final int color = ContextCompat.getColor(textView.getContext(), textColorResId);
        textView.setTextColor(color);
    }

    private void displayRefundDataIfPresent(LineItem lineItem, DetailedShoppingTrip trip) {
        // Hidden first so a recycled row never shows the previous item's refund.
        summedRefunds.setVisibility(View.GONE);
        final Map<String, ReversalComponentDetails> summedComponents = lineItem.getSummedRefundComponents();
        final String principalKey = "PRINCIPAL";
        // Only the PRINCIPAL refund component is displayed; other components are ignored.
        if (summedComponents != null && summedComponents.containsKey(principalKey)) {
            ReversalComponentDetails summedComponentDetails = summedComponents.get(principalKey);
            Currency summedAmt = summedComponentDetails.getBaseAmount();

            // Format the negative to positive number specifically for refunds.
            summedRefundsText.setText(TripFormatUtils.formatCurrency(summedAmt.getUnit(), summedAmt.getValue().negate()));
            LOGGER.debug("Summed refund amount set to {} for lineItemId {}", summedAmt, lineItem.getLineItemId());
            summedRefunds.setVisibility(View.VISIBLE);
        } else {
            LOGGER.debug("No refunds data returned for purchaseId: {} on lineItemId: {} for sessionId: {}",
                    trip.getPurchaseId(), lineItem.getLineItemId(), trip.getSessionId());
        }
    }

    /**
     * Returns the formatted amount of the first charge whose type is PRINCIPAL. A null or empty
     * list, or a list with no PRINCIPAL charge, yields formatCurrency(null). The no-PRINCIPAL case
     * is also reported with store, session, fcsku and purchase ids.
     */
    private String getPrincipal(LineItem lineItem, DetailedShoppingTrip trip, List<Charge> charges) {
        if (charges == null || charges.isEmpty()) {
            LOGGER.debug("No charges for LineItemId: {}, PurchaseId: {}", lineItem.getLineItemId(), trip.getPurchaseId());
            return TripFormatUtils.formatCurrency(null);
        }

        for (Charge charge : charges) {
            if ("PRINCIPAL".equals(charge.getType())) {
                return TripFormatUtils.formatCurrency(charge.getAmount());
            }
        }

        new ErrorReporter(metricsFactory, new IllegalStateException("Line item has no principal charge." + "  StoreId:" + trip.getStore().getStoreId() +
                ", SessionId:" + trip.getSessionId() + ", fcsku: " + lineItem.getProduct().getFcsku() + ", PurchaseId: " + trip.getPurchaseId()), "Receipt.Detail.LineItem.Charges").report();

        return TripFormatUtils.formatCurrency(null);
    }

    String getChargesPrincipal(LineItem lineItem, DetailedShoppingTrip trip) {
        return getPrincipal(lineItem, trip, lineItem.getCharges());
    }

    String getChargesPerUnitPrincipal(LineItem lineItem, DetailedShoppingTrip trip) {
        return getPrincipal(lineItem, trip, lineItem.getChargesPerUnit());
    }

    /**
     * Slides the three views between 0 and -selectedShiftPx based on the current isSelected, over
     * 100 ms or instantly. It does not change isSelected, so callers must update it.
     */
    public void toggleSelection(boolean animated) {
        long duration = animated ? 100 : 0;

        // The same kind of end listener is added to all three animators, so isAnimating clears
        // when the first of them finishes.
        for (View viewToAnimate : Arrays.asList(purchaseDetailsContainer, productImage, hiddenAction)) {
            ObjectAnimator translate;
            if (isSelected) {
                // A selected row animates back from -selectedShiftPx to 0, which closes it; an
                // unselected row opens.
                translate = ObjectAnimator.ofFloat(viewToAnimate, "translationX", -selectedShiftPx, 0);
            } else {
                translate = ObjectAnimator.ofFloat(viewToAnimate, "translationX", 0, -selectedShiftPx);
            }
            translate.setDuration(duration);
            translate.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                }
            });
            translate.start();
        }
    }

    /**
     * The listeners are rebuilt on each bind so they capture the current trip and item.
     */
    private void initializeHiddenAction(DetailedShoppingTrip trip, LineItem item) {
        refundActionView.setOnClickListener(createButtonClickListener(LineItemActionCallback.Action.REQUEST_REFUND, trip, item));
        feedbackActionView.setOnClickListener(createButtonClickListener(LineItemActionCallback.Action.SEND_FEEDBACK, trip, item));
    }

    private View.OnClickListener createButtonClickListener(final LineItemActionCallback.Action action,
                                                           final DetailedShoppingTrip detailedShoppingTrip,
                                                           final LineItem lineItem) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineItemActionCallback.onClick(action, detailedShoppingTrip, lineItem);
            }
        };
    }

    /**
     * Receives the actions triggered from the hidden buttons of a line item cell.
     */
    interface LineItemActionCallback {
        enum Action {
            REQUEST_REFUND, SEND_FEEDBACK,
        }

        void onClick(Action action, DetailedShoppingTrip detailedShoppingTrip, LineItem lineItem);
    }

    /**
     * Holds the background colours for the two hidden action buttons.
     */
    public static final class ActionButtonColors {
        private final int feedbackActionColor;
        private final int refundActionColor;

        /**
         * The constructor takes the refund colour first and the feedback colour second, the
         * reverse of the field order.
         */
        public ActionButtonColors(int refundActionColor, int feedbackActionColor) {
            this.refundActionColor = refundActionColor;
            this.feedbackActionColor = feedbackActionColor;
        }
    }
}
