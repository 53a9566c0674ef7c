/*
 * Shows one payment instrument as a RecyclerView row and reports taps on it. The constructor binds
 * the views and installs one row click listener that passes the currently bound instrument to the
 * selection callback. bind then fills the image, summary, customer lines, radio state and expiry
 * from that instrument. For an invalid instrument, renderCardAsInvalid applies error colours,
 * picks an inline message from the error code and shows an update button that calls the
 * manage-card callback. Holders are reused across rows, so bind sets colours, text and visibility
 * again on each call instead of relying on earlier values.
 */
package com.amazon.ihm.richard.payments;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.amazon.communication.utils.StringUtils;
import com.amazon.ihm.fence.BillingAddress;
import com.amazon.ihm.fence.PaymentInstrument;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.util.AccessibilityHelper;
import com.amazon.ihm.richard.util.HeaderRecyclerViewAdapter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentPreferenceInstrumentsViewHolder extends HeaderRecyclerViewAdapter.ContentViewHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentPreferenceInstrumentsViewHolder.class);
    /**
     * Error codes treated as account problems rather than card problems; renderCardAsInvalid hides
     * the card error area for any of these.
     */
    private static final Set<String> VETTING_ACCOUNT_ISSUES = ImmutableSet.of("ConfirmedAbuse",
            "FraudEvaluationError", "AccountOnHold");

    @Bind(R.id.payment_instrument_error)
    ViewGroup paymentInstrumentErrorLayout;

    @Bind(R.id.payment_instrument_update_card)
    Button updateCardButton;

    @Bind(R.id.payment_instrument_inline_error_message)
    TextView inlineErrorMessage;

    @Bind(R.id.payment_instrument_image)
    ImageView paymentInstrumentImage;

    @Bind(R.id.payment_instrument_identifier_line)
    TextView instrumentSummary;

    @Bind(R.id.payment_instrument_customer_info_1)
    TextView customerInformation1;

    @Bind(R.id.payment_instrument_customer_info_2)
    TextView customerInformation2;

    @Bind(R.id.payment_instrument_expirationContainer)
    View expirationContainer;

    @Bind(R.id.payment_instrument_expirationLabel)
    TextView expirationLabel;

    @Bind(R.id.payment_instrument_expirationDate)
    TextView expirationDateTextView;

    @Bind(R.id.payment_instrument_selection)
    RadioButton radioButton;

    /**
     * Both callbacks are fixed at construction. The first receives the instrument when the row is
     * tapped, and the second runs when the update-card button is pressed.
     */
    private final PaymentManagementInterface.SelectedPaymentInstrumentCallback
            selectedPaymentInstrumentCallback;
    private final PaymentManagementInterface.ManageCardCallback
            manageCardCallback;

    private final AccessibilityHelper accessibilityHelper;
    private Context context;
    /**
     * Set by bind and read by every helper and by the row click listener, so none of them may run
     * before the first bind.
     */
    private PaymentPreferenceInstrument paymentPreferenceInstrument;

    public PaymentPreferenceInstrumentsViewHolder(
            View view,
            PaymentManagementInterface.SelectedPaymentInstrumentCallback selectedCallback,
            PaymentManagementInterface.ManageCardCallback manageCardCallback,
            AccessibilityHelper accessibilityHelper) {
        super(view);
        this.selectedPaymentInstrumentCallback = selectedCallback;
        this.manageCardCallback = manageCardCallback;
        this.context = view.getContext();
        this.accessibilityHelper = accessibilityHelper;

        // Views are bound before setupSelectionHandler uses itemView and before any bind call
        // reads the annotated fields.
        ButterKnife.bind(this, view);
        setupSelectionHandler();
    }

    /**
     * Fills the row for one instrument. isSelectedPaymentInstrument only sets the radio button; it
     * never calls the selection callback.
     */
    public void bind(PaymentPreferenceInstrument instrument, boolean isSelectedPaymentInstrument) {
        this.paymentPreferenceInstrument = instrument;
        final PaymentInstrument paymentInstrument = instrument.getPaymentInstrument();

        // setPaymentInstrumentImage reads the field assigned just above, so that assignment must
        // come first.
        setPaymentInstrumentImage();

        String summary = context.getString(R.string.payment_instrument_summary, paymentInstrument.getIssuerName(),
                paymentInstrument.getTail());
        instrumentSummary.setText(summary);
        // The summary colour is reset to the normal colour on every bind, because
        // renderCardAsInvalid may have switched it to the error colour for an earlier instrument
        // in this reused holder.
        instrumentSummary.setTextColor(ContextCompat.getColor(context, R.color.secondary));

        String customerInfoLine1 = createCustomerInfoLine1();
        customerInformation1.setText(customerInfoLine1);

        String customerInfoLine2 = createCustomerInfoLine2();
        if (StringUtils.isNullOrEmpty(customerInfoLine2))
        {
            customerInformation2.setVisibility(View.GONE);
        }
        else
        {
            customerInformation2.setText(customerInfoLine2);
            customerInformation2.setVisibility(View.VISIBLE);
        }

        // The listener is detached before setChecked, so restoring the checked state of a reused
        // row does not fire the announcement meant for a user's selection. It is attached again
        // right after.
        radioButton.setOnCheckedChangeListener(null);
        radioButton.setChecked(isSelectedPaymentInstrument);
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton paymentSelectionButton, boolean isChecked) {
                if (isChecked) {
                    accessibilityHelper.sendAccessibilityAnnouncement(
                            context.getString(R.string.content_description_card_selected));
                }
            }
        });

        // Expiry is drawn in normal styling first and renderCardAsInvalid runs after it, so its
        // error colours and expired label take effect. Swapping these two calls would overwrite
        // the expired styling.
        updateExpirationDate();
        accessibilityHelper.setCustomAccessibilityClickAction(itemView, R.string.accessibility_click_action_select_card);

        // Valid instruments hide the error area, and invalid ones go through renderCardAsInvalid,
        // which shows it.
        if (instrument.isValid()) {
            paymentInstrumentErrorLayout.setVisibility(View.GONE);
        } else {
            renderCardAsInvalid();
        }
    }

    private void setPaymentInstrumentImage() {
        final PaymentInstrument paymentInstrument = paymentPreferenceInstrument.getPaymentInstrument();

        Integer issuerImageId = getPaymentInstrumentImage(
                paymentInstrument.getIssuer(), paymentInstrument.getImageType());
        if (issuerImageId == null) {
            paymentInstrumentImage.setVisibility(View.GONE);
        } else {
            paymentInstrumentImage.setImageResource(issuerImageId);
            paymentInstrumentImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A drawable from the imageType override wins. A null result, from an empty, NONE, UNKNOWN or
     * unrecognised type, falls back to the issuer letter. For example, imageType NONE with issuer
     * V still shows the Visa drawable.
     */
    private Integer getPaymentInstrumentImage(String issuer, String imageType) {
        Integer override = getIssuerImageIdFromOverride(imageType);
        return override == null ? getIssuerImageIdFromIssuer(issuer) : override;
    }

    private Integer getIssuerImageIdFromOverride(String imageType) {
        if (!Strings.isNullOrEmpty(imageType))
        {
            switch (imageType) {
                case "AMAZON_STORE_CARD":
                    return R.drawable.ic_amzn_store_card;
                case "MASTERCARD":
                    return R.drawable.ic_mastercard;
                case "VISA":
                    return R.drawable.ic_visa;
                case "AMAZON_PRIME_REWARDS":
                    return R.drawable.ic_amzn_rewards;
                case "DISCOVER":
                    return R.drawable.ic_discover;
                case "JCB":
                    return R.drawable.ic_jcb;
                case "AMEX":
                    return R.drawable.ic_amex;
                case "DINERS":
                    return R.drawable.ic_diners;
                case "NONE":
                case "UNKNOWN":
                    return null; // no image
                // Unrecognised types are logged and then reach the null return below, which leaves
                // the choice to the issuer lookup.
                default:
                    LOGGER.warn("Unknown image type override: {}", imageType);
                    break;
            }
        }

        return null;
    }

    /**
     * Maps a one-letter issuer code to a drawable and returns null for any other value, including
     * null, since each equals is called on the literal. A null result makes
     * setPaymentInstrumentImage hide the image.
     */
    private Integer getIssuerImageIdFromIssuer(String issuer) {
        return "D".equals(issuer) ? Integer.valueOf(R.drawable.ic_discover)
                : "M".equals(issuer) ? Integer.valueOf(R.drawable.ic_mastercard)
                        : "J".equals(issuer) ? Integer.valueOf(R.drawable.ic_jcb)
                                : "I".equals(issuer) ? Integer.valueOf(R.drawable.ic_diners)
                                        : "V".equals(issuer) ? Integer.valueOf(R.drawable.ic_visa)
                                                : "A".equals(issuer) ? Integer.valueOf(R.drawable.ic_amex)
                                                        : "G".equals(issuer)
                                                                ? Integer.valueOf(R.drawable.ic_amzn_store_card)
                                                                : null;
    }

    private String createCustomerInfoLine1() {
        final PaymentInstrument paymentInstrument = paymentPreferenceInstrument.getPaymentInstrument();
        String name = paymentInstrument.getName();
        StringBuilder sb = new StringBuilder(name);

        final BillingAddress billingAddress = paymentInstrument.getBillingAddress();
        if (billingAddress != null) {
            sb.append(", ");
            String address = billingAddress.getAddressLine1();
            sb.append(address);
        }

        return sb.toString();
    }

    /**
     * Joins city, state or region and postal code with ", " and skips empty parts. It returns null
     * when there is no billing address.
     */
    private String createCustomerInfoLine2() {
        final PaymentInstrument paymentInstrument = paymentPreferenceInstrument.getPaymentInstrument();
        final BillingAddress billingAddress = paymentInstrument.getBillingAddress();
        if (billingAddress == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        String city = billingAddress.getCity();
        safeAppend(sb, city);
        String stateOrRegion = billingAddress.getStateOrRegion();
        safeAppend(sb, stateOrRegion);
        String postalCode = billingAddress.getPostalCode();
        safeAppend(sb, postalCode);

        return sb.toString();
    }

    /**
     * Adds a separator only when the builder already holds text, so skipped parts leave no stray
     * commas. For example, city C, no state and postal code P give "C, P".
     */
    private void safeAppend(StringBuilder modifiedString, String appendPart) {
        if (Strings.isNullOrEmpty(appendPart)) {
            return;
        }

        if (modifiedString.length() > 0) {
            modifiedString.append(", ");
        }

        modifiedString.append(appendPart);
    }

    /**
     * Hides the whole expiry block when there is no date. Otherwise it prints the date as a
     * two-digit month, a slash and the year, and resets the label text and both colours to the
     * normal state.
     */
    private void updateExpirationDate() {
        final PaymentInstrument instrument = paymentPreferenceInstrument.getPaymentInstrument();
        final Date expirationDate = instrument.getExpirationDate();

        if (expirationDate == null) {
            expirationContainer.setVisibility(View.GONE);
        } else {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/YYYY");
            int color = ContextCompat.getColor(context, R.color.secondary);

            expirationDateTextView.setText(formatter.print(new DateTime(expirationDate)));
            expirationDateTextView.setTextColor(color);
            expirationLabel.setText(R.string.payment_preference_expires);
            expirationLabel.setTextColor(color);

            expirationContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener reads the field at click time, so this single listener, made in the
     * constructor, reports whichever instrument was bound last.
     */
    private void setupSelectionHandler() {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPaymentInstrumentCallback.call(paymentPreferenceInstrument);
            }
        });
    }

    /**
     * Runs only for invalid instruments, after updateExpirationDate, and recolours and relabels
     * views that bind has already filled.
     */
    private void renderCardAsInvalid() {
        final PaymentInstrument instrument = paymentPreferenceInstrument.getPaymentInstrument();
        paymentInstrumentErrorLayout.setVisibility(View.VISIBLE);

        int color = ContextCompat.getColor(context, R.color.error);
        instrumentSummary.setTextColor(color);

        // Expired cards get the error colour on the expiry label and date, and the label text
        // becomes the expired string. This is only seen when updateExpirationDate made the
        // container visible, that is, when a date exists.
        if (instrument.isExpired()) {
            expirationLabel.setTextColor(color);
            expirationDateTextView.setTextColor(color);

            String expired = context.getString(R.string.payment_preference_expired);
            expirationLabel.setText(expired);
        }

        View.OnClickListener updateCardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manageCardCallback.call();
            }
        };
        
        // The button starts out visible, and some error codes below hide it again.
        updateCardButton.setText(R.string.payment_preference_update_card);
        updateCardButton.setVisibility(View.VISIBLE);

        final String errorCode = paymentPreferenceInstrument.getErrorReason();
        // A missing billing address takes precedence over any error code. With neither a missing
        // address nor an error code, the inline message is hidden.
        if (instrument.getBillingAddress() == null) {
            inlineErrorMessage.setVisibility(View.VISIBLE);
            String message = context.getString(R.string.payment_preference_error_inline_missing_address);
            inlineErrorMessage.setText(message);
        } else if (errorCode != null) {
            inlineErrorMessage.setVisibility(View.VISIBLE);

            if ("InvalidExpirationDate".equals(errorCode)) {
                String message = context.getString(R.string.payment_preference_error_inline_invalid_expiration);
                inlineErrorMessage.setText(message);
            } else if ("BillingAddressMismatch".equals(errorCode)) {
                String message = context.getString(R.string.payment_preference_error_inline_billing_address_mismatch);
                inlineErrorMessage.setText(message);
            } else if ("VettingError".equals(errorCode)) {
                String message = context.getString(R.string.payment_preference_error_inline_unable_to_verify);
                inlineErrorMessage.setText(message);
            } else if ("OtherAccountPaymentFailure".equals(errorCode)) {
                String other = context.getString(R.string.payment_preference_error_inline_other_account_payment_failure);
                inlineErrorMessage.setText(other);
                updateCardButton.setVisibility(View.GONE);
            } else if ("PrepaidCardNotSupported".equals(errorCode)) {
                String prepaid = context.getString(R.string.payment_preference_error_inline_prepaid_card_not_supported);
                inlineErrorMessage.setText(prepaid);
                updateCardButton.setVisibility(View.GONE);
            } else if ("CardNotPresentTransactionChallenge".equals(errorCode)) {
                String cardChallenge = context.getString(R.string.payment_preference_error_inline_card_challenge_required);
                inlineErrorMessage.setText(cardChallenge);
                updateCardButton.setVisibility(View.GONE);
            }
            // do not display the card issue error message/button if it is an account issue.
            else if (isAccountIssue(errorCode)) {
                paymentInstrumentErrorLayout.setVisibility(View.GONE);
            } else {
                String unknown = context.getString(R.string.payment_preference_error_inline_unknown);
                inlineErrorMessage.setText(unknown);
            }
        } else {
            inlineErrorMessage.setVisibility(View.GONE);
        }

        // Set on every invalid bind. The listener calls manageCardCallback with no argument, so it
        // does not depend on which instrument is bound.
        updateCardButton.setOnClickListener(updateCardClickListener);
    }

    /**
     * Uses an exact, case-sensitive match against VETTING_ACCOUNT_ISSUES. The caller has already
     * ensured errorCode is non-null.
     */
    private boolean isAccountIssue(String errorCode) {
        return VETTING_ACCOUNT_ISSUES.contains(errorCode);
    }
}
