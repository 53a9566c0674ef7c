package com.amazon.ihm.richard.payments;

import com.amazon.ihm.fence.PaymentInstrument;
import com.google.common.base.Objects;

/**
 * Wraps a PaymentInstrument with an optional error reason. equals is not overridden, so the
 * adapter's selection check compares identity.
 */
public class PaymentPreferenceInstrument {

    private final PaymentInstrument paymentInstrument;
    private String errorReason;

    public PaymentPreferenceInstrument(final PaymentInstrument paymentInstrument) {
        this.paymentInstrument = paymentInstrument;
    }

    public PaymentInstrument getPaymentInstrument() {
        return paymentInstrument;
    }

    /**
     * Queries if this instrument is valid without any errors.
     */
    public boolean isValid() {
        // Passing null ignores nothing: any set error reason makes the instrument invalid.
        return isValidIgnoringError(null);
    }

    /**
     * Queries if this instrument is valid ignoring errors matching the given error reason.
     */
    public boolean isValidIgnoringError(String errorReason) {
        // A payment instrument is valid if it's actually valid (see isCardValid) and its error
        // reason is null or equal to the given error reason (to be ignored).
        return isCardValid() && (this.errorReason == null
                                 || Objects.equal(errorReason, this.errorReason));
    }

    private boolean isCardValid() {
        // An expired card or one without a billing address is invalid, whatever error reason is
        // ignored.
        if (paymentInstrument.isExpired())
            return false;

        if (paymentInstrument.getBillingAddress() == null)
            return false;

        return true;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }
}
