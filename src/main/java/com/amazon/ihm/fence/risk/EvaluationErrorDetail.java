/*
 * Base class carrying the reason code shared by fraud, order and payment-instrument error details;
 * each subclass passes it up through its own Jackson creator.
 */
package com.amazon.ihm.fence.risk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class EvaluationErrorDetail {
    private final String reasonCode;

    @JsonCreator
    public EvaluationErrorDetail(@JsonProperty("reasonCode") String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getReasonCode() {
        return reasonCode;
    }
}
