/*
 * Holds a static factory for debug use that builds the EvaluateCustomerError reported when a
 * card-not-present transaction is challenged; the private constructor keeps the class from being
 * instantiated.
 */
package com.amazon.ihm.richard.debug;

import com.amazon.ihm.fence.risk.EvaluateCustomerError;
import com.amazon.ihm.fence.risk.FraudError;
import com.amazon.ihm.fence.risk.FraudErrorMetadata;
import com.google.common.collect.ImmutableList;

public final class DebugUtils {

    private DebugUtils() {}

    /**
     * Create an EvaluateCustomerError error for a credit card challenge.
     */
    public static EvaluateCustomerError createCreditCardChallengeError() {
        // Error type "FRAUD" with a single FraudError entry "CardNotPresentTransactionChallenge"
        // in its metadata list.
        return new EvaluateCustomerError(
                "FRAUD",
                new FraudErrorMetadata(
                        ImmutableList.of(
                                new FraudError("CardNotPresentTransactionChallenge"))));
    }
}
