package com.amazon.ihm.richard.key;

import com.amazon.ihm.fence.BlockedAtGateInfo;
import com.amazon.ihm.fence.CheckKeyOutput;
import com.amazon.ihm.fence.risk.EvaluateCustomerError;
import com.amazon.ihm.fence.risk.OrderError;
import com.amazon.ihm.richard.payments.PaymentsHelper;
import com.amazon.ihm.richard.risk.RiskAssessmentUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

/**
 * Key Result object to encapsulate the {@link CheckKeyOutput} err with
 * {@link EvaluateCustomerError} and the RecognitionToken for generating a QR bitmap.
 */
public class KeyResult {
    /**
     * The token is stored whether or not there is an error. Only callers that check isAllowedEntry
     * skip using it.
     */
    private final String recognitionToken;
    private final EvaluateCustomerError evaluateCustomerError;
    private final boolean zdaPerformed;
    private final BlockedAtGateInfo blockedAtGateInfo;

    /**
     *
     * @param recognitionToken the recognition token to generate the QR Code
     * @param evaluateCustomerError the error
     * @param zdaPerformed indicates that Zero Dollar Authorization has occurred
     * @param blockedAtGateInfo the Blocked at Gate response data if found
     */
    public KeyResult(final String recognitionToken,
                     final EvaluateCustomerError evaluateCustomerError,
                     final boolean zdaPerformed,
                     final BlockedAtGateInfo blockedAtGateInfo) {
        this.recognitionToken = recognitionToken;
        this.evaluateCustomerError = evaluateCustomerError;
        this.zdaPerformed = zdaPerformed;
        this.blockedAtGateInfo = blockedAtGateInfo;
    }

    /**
     * Constructor
     * @param checkKeyOutput the check key which contains all the fields to init this
     */
    public KeyResult(final CheckKeyOutput checkKeyOutput) {
        // All four fields come from checkKeyOutput, so a null argument throws
        // NullPointerException.
        this(checkKeyOutput.getRecognitionToken(),
                checkKeyOutput.getError(),
                checkKeyOutput.isZdaPerformed(),
                checkKeyOutput.getBlockedAtGateInfo());
    }

    /**
     * @return the recognition token
     */
    public String getRecognitionToken() {
        return recognitionToken;
    }

    /**
     * @return true if there is no EvaluateCustomerError, so we should
     *         generate a QR bitmap
     */
    public boolean isAllowedEntry() {
        // Entry depends only on whether an error is present. zdaPerformed and blockedAtGateInfo
        // play no part, so a result can be blocked at gate and still allowed entry.
        return evaluateCustomerError == null;
    }

    /**
     * @return true if Zero Dollar Authorization has been performed
     */
    public boolean isZdaPerformed() {
        return zdaPerformed;
    }

    /**
     * @return the error if there is one, otherwise null
     */
    public EvaluateCustomerError getError() {
        return evaluateCustomerError;
    }

    /**
     * @return true if user is blocked at gate
     */
    public boolean isBlockedAtGate() {
        // This depends only on the gate info being present, separately from isAllowedEntry.
        return blockedAtGateInfo != null;
    }

    /**
     * @return the blocked at gate info.
     * May be null if customer wasn't blocked at the gate.
     */
    public BlockedAtGateInfo getBlockedAtGateInfo() {
        return blockedAtGateInfo;
    }

    /**
     * @return the Error type
     */
    public String getErrorType() {
        // The error is passed on even when it is null, which is the case whenever entry is
        // allowed.
        return RiskAssessmentUtil.getErrorType(evaluateCustomerError);
    }

    /**
     * @return the highest priority error reason
     */
    public String getHighestPriorityFraudErrorReason() {
        return RiskAssessmentUtil.getHighestPriorityFraudErrorReason(evaluateCustomerError);
    }

    /**
     * @return the paymentInstrumentReasonCode
     */
    public String getPaymentInstrumentErrorReason() {
        return RiskAssessmentUtil.getPaymentInstrumentReasonCode(evaluateCustomerError);
    }

    /**
     * @return list of order failures
     */
    public List<OrderError> getOrderErrors() {
        return PaymentsHelper.getOrderErrors(evaluateCustomerError);
    }

    /**
     * @return payment instrument error
     */
    public PaymentInstrumentError getPaymentInstrumentError() {
        // Any payment instrument error maps to NO_DEFAULT_SET; there are only these two states.
        return PaymentsHelper.hasPaymentInstrumentError(evaluateCustomerError)
                ? PaymentInstrumentError.NO_DEFAULT_SET
                : PaymentInstrumentError.NONE;
    }

    /**
     * @return true if user account is on hold
     */
    public boolean isAccountOnHold() {
        return RiskAssessmentUtil.isAccountOnHold(evaluateCustomerError);
    }

    /**
     * @return true if user is confirmed to be fraudulent
     */
    public boolean isConfirmedFraud() {
        return RiskAssessmentUtil.isConfirmedFraud(evaluateCustomerError);
    }

    public boolean isOtherAccountPaymentFailure() {
        return RiskAssessmentUtil.isOtherAccountPaymentFailure(evaluateCustomerError);
    }

    public boolean isConfirmedAbuse() {
        return RiskAssessmentUtil.isConfirmedAbuse(evaluateCustomerError);
    }

    /**
     * @return true if user is {@link #isAccountOnHold()},
     * {@link #isConfirmedFraud()} or {@link #isConfirmedAbuse()}
     */
    public boolean isFraudulentCustomer() {
        // The checks run in order and stop at the first that returns true.
        return isAccountOnHold() || isConfirmedFraud() || isConfirmedAbuse();
    }

    @Override
    public String toString() {
        // The output shows only isAllowedEntry and leaves out the token and error details.
        return MoreObjects
                .toStringHelper(this)
                .add("isAllowedEntry", isAllowedEntry())
                .toString();
    }

    @Override
    public boolean equals(final Object object) {
        // instanceof also returns false for null.
        if (!(object instanceof KeyResult))
            return false;

        KeyResult that = (KeyResult) object;
        // blockedAtGateInfo is left out of both equals and hashCode. Two results that differ only
        // in gate info therefore compare equal. Both methods use the same three fields, so they
        // stay consistent.
        return Objects.equal(recognitionToken, that.recognitionToken)
                && Objects.equal(evaluateCustomerError, that.evaluateCustomerError)
                && Objects.equal(zdaPerformed, that.zdaPerformed);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(recognitionToken, evaluateCustomerError, zdaPerformed);
    }

    /**
     * Payment instrument error state
     */
    public enum PaymentInstrumentError {
        NONE, NO_DEFAULT_SET
    }
}
