/*
 * Immutable, JSON-bound result of a payment instrument check. Two flags say whether validation ran
 * and whether the instrument passed, and an error value from the risk package travels with them.
 * Nothing here requires the error to be present.
 */
package com.amazon.ihm.fence;

import com.amazon.ihm.fence.risk.EvaluateCustomerError;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class PaymentValidationResult {

    private final boolean validationPerformed;
    private final boolean validInstrument;
    private final EvaluateCustomerError error;

    /**
     * Both flags are primitives, so under Jackson's defaults an omitted key becomes false. A false
     * validInstrument can mean either rejected or not checked, and only validationPerformed tells
     * the two apart.
     */
    @JsonCreator
    public PaymentValidationResult(
            @JsonProperty("validationPerformed") boolean validationPerformed,
            @JsonProperty("validInstrument") boolean validInstrument,
            @JsonProperty("error") EvaluateCustomerError error) {
        this.validationPerformed = validationPerformed;
        this.validInstrument = validInstrument;
        this.error = error;
    }

    public boolean isValidationPerformed() {
        return validationPerformed;
    }

    public boolean isValidInstrument() {
        return validInstrument;
    }

    public EvaluateCustomerError getError() {
        return error;
    }

    /**
     * Uses a fixed label instead of this, so subclasses would still print as
     * PaymentValidationResult.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper("PaymentValidationResult")
                .add("validationPerformed", validationPerformed)
                .add("validInstrument", validInstrument)
                .add("error", error)
                .toString();
    }
}
