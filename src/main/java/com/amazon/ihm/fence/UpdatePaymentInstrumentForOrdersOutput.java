/*
 * Response holding the instrument validation result and a map from string keys to remediation
 * summaries.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class UpdatePaymentInstrumentForOrdersOutput {

    private final PaymentValidationResult validationResult;
    private final Map<String, PaymentRemediationSummary> results;

    /**
     * Both arguments are stored as given, with no null check and no copy.
     * SetPaymentInstrumentForOrdersOutput, by contrast, copies its list.
     */
    @JsonCreator
    public UpdatePaymentInstrumentForOrdersOutput(
            @JsonProperty("validationResult") PaymentValidationResult validationResult,
            @JsonProperty("results") Map<String, PaymentRemediationSummary> results) {
        this.validationResult = validationResult;
        this.results = results;
    }

    public PaymentValidationResult getValidationResult() {
        return validationResult;
    }

    public Map<String, PaymentRemediationSummary> getResults() {
        return results;
    }
}
