package com.amazon.ihm.richard.risk;

import com.amazon.ihm.fence.risk.EvaluateCustomerError;
import com.amazon.ihm.fence.risk.EvaluateCustomerErrorMetadata;
import com.amazon.ihm.fence.risk.FraudError;
import com.amazon.ihm.fence.risk.FraudErrorMetadata;
import com.amazon.ihm.fence.risk.OrderPaymentFailureErrorMetadata;
import com.amazon.ihm.fence.risk.PaymentInstrumentError;
import com.amazon.ihm.fence.risk.PaymentInstrumentIssueErrorMetadata;
import com.amazon.ihm.richard.util.AndroidUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assists in the handling of risk assessment errors reported as {@link EvaluateCustomerError}.
 */
public final class RiskAssessmentUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiskAssessmentUtil.class);

    private RiskAssessmentUtil() {
        // Do nothing
    }

    /**
     * Return true if and only if the evaluateCustomerResult indicates a customer of elevated risk with the error code: Account On Hold.
     *
     * @param evaluateCustomerResult the evaluate customer error, may be null
     * @return true if and only if the evaluateCustomerResult indicates a customer of elevated risk with the error code: Account On Hold
     */
    public static boolean isAccountOnHold(final EvaluateCustomerError evaluateCustomerResult) {
        return containsFraudErrorOfType(evaluateCustomerResult, "AccountOnHold");
    }

    /**
     * Return true if and only if the evaluateCustomerResult indicates a customer of elevated risk with the error code: Confirmed Fraud.
     *
     * @param evaluateCustomerResult the evaluate customer error, may be null
     * @return true if and only if the evaluateCustomerResult indicates a customer of elevated risk with the error code: Confirmed Fraud
     */
    public static boolean isConfirmedFraud(final EvaluateCustomerError evaluateCustomerResult) {
        return containsFraudErrorOfType(evaluateCustomerResult, "FraudEvaluationError");
    }

    /**
     * Return true if and only if the evaluateCustomerResult indicates a customer of elevated risk with the error code: Confirmed Abuse.
     *
     * @param evaluateCustomerResult the evaluate customer error, may be null
     * @return true if and only if the evaluateCustomerResult indicates a customer of elevated risk with the error code: Confirmed Abuse
     */
    public static boolean isConfirmedAbuse(final EvaluateCustomerError evaluateCustomerResult) {
        return containsFraudErrorOfType(evaluateCustomerResult, "ConfirmedAbuse");
    }

    /**
     * Return true if and only if the evaluateCustomerResult indicates a customer of elevated risk with the error code: Other Account Payment Failure.
     *
     * @param evaluateCustomerResult the evaluate customer error, may be null
     * @return true if and only if the evaluateCustomerResult indicates a customer of elevated risk with the error code: Other Account Payment Failure
     */
    public static boolean isOtherAccountPaymentFailure(final EvaluateCustomerError evaluateCustomerResult) {
        return containsFraudErrorOfType(evaluateCustomerResult, "OtherAccountPaymentFailure");
    }

    /**
     * Return the type of error that Fence reports on the exception.
     *
     * @param evaluateCustomerResult the evaluate customer error, may be null
     * @return the type of error that Fence reports on the exception, or null if the evaluate customer result is null
     */
    public static String getErrorType(final EvaluateCustomerError evaluateCustomerResult) {
        if (evaluateCustomerResult != null) {
            return evaluateCustomerResult.getType();
        }

        return null;
    }

    /**
     * Get the highest priority fraud error for the evaluateCustomerResult, if it exists.
     *
     * @param evaluateCustomerResult the evaluate customer error, may be null
     * @return the highest priority fraud error reason code
     */
    public static String getHighestPriorityFraudErrorReason(final EvaluateCustomerError evaluateCustomerResult) {

        // Only a FRAUD result is cast to FraudErrorMetadata; any other type, or a null result,
        // returns null.
        if (evaluateCustomerResult != null && "FRAUD".equals(evaluateCustomerResult.getType())) {
            final FraudErrorMetadata metadata = (FraudErrorMetadata) evaluateCustomerResult.getMetadata();
            final List<FraudError> fraudErrors = metadata.getFraudErrors();
            if (fraudErrors != null && !fraudErrors.isEmpty()) {
                // The first element is taken as the highest priority, so the order of the list
                // decides the result.
                return metadata.getFraudErrors().get(0).getReasonCode();
            }
        }
        return null;
    }

    private static boolean containsFraudErrorOfType(final EvaluateCustomerError evaluateCustomerResult, final String reasonCode) {
        if (evaluateCustomerResult == null) {
            return false;
        }

        if ("FRAUD".equals(evaluateCustomerResult.getType())) {
            for (final FraudError fraudError : ((FraudErrorMetadata) evaluateCustomerResult.getMetadata()).getFraudErrors()) {
                // Calling equals on the argument means a fraud error with a null reason code
                // simply does not match.
                if (reasonCode.equals(fraudError.getReasonCode())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the last payment instrument error reason code for the EvaluateCustomerError, or VettingError if none is present.
     *
     * @param evaluateCustomerResult the evaluate customer error
     * @return the reason code for the EvaluateCustomerError.
     */
    public static String getPaymentInstrumentReasonCode(final EvaluateCustomerError evaluateCustomerResult) {
        final PaymentInstrumentIssueErrorMetadata metadata = (PaymentInstrumentIssueErrorMetadata) evaluateCustomerResult.getMetadata();
        if (evaluateCustomerResult.getMetadata() == null) {
            throw new IllegalArgumentException("EvaluateCustomerError did not have metadata field for error.");
        }
        final List<PaymentInstrumentError> paymentInstrumentErrors = metadata.getPaymentInstrumentErrors();
        // An empty list falls back to VettingError, so a notification can still be built.
        if (paymentInstrumentErrors.isEmpty()) {
            AndroidUtils.dCheck(LOGGER, "Got payment instrument error without any reasons available.");
            return "VettingError";
        }
        // This takes the last error, while getPrimaryErrorReasonCode takes the first. For example,
        // errors [ExpiredCard, BillingAddressMismatch] give BillingAddressMismatch here and
        // ExpiredCard there.
        return paymentInstrumentErrors.get(paymentInstrumentErrors.size() - 1).getReasonCode();
    }

    /**
     * Returns the primary error reason code for the EvaluateCustomerError. This is the reason code of the first order error, fraud error or
     * payment instrument error, or VettingError if a payment instrument issue has no errors.
     *
     * @param evaluateCustomerResult the evaluate customer error
     * @return the reason code for the EvaluateCustomerError.
     */
    public static String getPrimaryErrorReasonCode(final EvaluateCustomerError evaluateCustomerResult) {
        final EvaluateCustomerErrorMetadata metadata = evaluateCustomerResult.getMetadata();
        if (evaluateCustomerResult.getMetadata() == null) {
            throw new IllegalArgumentException("EvaluateCustomerError did not have metadata field for error.");
        }

        // Dispatch is on the metadata class, not on getType(). The order and fraud lists are read
        // at index 0 with no emptiness check, so an empty list throws IndexOutOfBoundsException.
        if (metadata instanceof OrderPaymentFailureErrorMetadata) {
            return ((OrderPaymentFailureErrorMetadata) metadata).getOrders().get(0).getReasonCode();
        } else if (metadata instanceof FraudErrorMetadata) {
            return ((FraudErrorMetadata) metadata).getFraudErrors().get(0).getReasonCode();
        } else if (metadata instanceof PaymentInstrumentIssueErrorMetadata) {
            final PaymentInstrumentIssueErrorMetadata piicm = (PaymentInstrumentIssueErrorMetadata) metadata;
            final List<PaymentInstrumentError> paymentInstrumentErrors = piicm.getPaymentInstrumentErrors();
            if (paymentInstrumentErrors.isEmpty()) {
                AndroidUtils.dCheck(LOGGER, "Got payment instrument error without any reasons available.");
                return "VettingError";
            }
            return paymentInstrumentErrors.get(0).getReasonCode();
        } else {
            // Any other metadata class is rejected rather than mapped to a default reason.
            throw new IllegalArgumentException("EvaluateCustomerError did not have expected metadata contents for error.");
        }
    }
}
