/*
 * Immutable response wrapper that holds one PaymentValidationResult, built by Jackson from the
 * "result" property of a JSON object.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class VetAndSetPaymentPreferenceOutput {
    private final PaymentValidationResult result;

    @JsonCreator
    public VetAndSetPaymentPreferenceOutput(@JsonProperty("result") final PaymentValidationResult result) {
        this.result = result;
    }

    public PaymentValidationResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Labels the output with the literal "Output" instead of the class's simple name.
        return MoreObjects.toStringHelper("Output")
                .add("result", result)
                .toString();
    }
}
