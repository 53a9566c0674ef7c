/*
 * Fraud error detail with only a reason code, which Jackson binds from "reasonCode" and hands to
 * the base class.
 */
package com.amazon.ihm.fence.risk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class FraudError extends EvaluationErrorDetail {

    @JsonCreator
    public FraudError(@JsonProperty("reasonCode") String reasonCode) {
        super(reasonCode);
    }
}
