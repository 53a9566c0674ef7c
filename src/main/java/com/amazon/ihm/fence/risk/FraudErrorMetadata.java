/*
 * Fraud metadata holding a list of fraud error details, selected through the base type's "__type"
 * name.
 */
package com.amazon.ihm.fence.risk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FraudErrorMetadata extends EvaluateCustomerErrorMetadata {
    private final List<FraudError> fraudErrors;

    /**
     * The list is bound from the JSON property "orders" and stored as the reference Jackson
     * supplies, without copying.
     */
    @JsonCreator
    public FraudErrorMetadata(@JsonProperty("orders") List<FraudError> fraudErrors) {
        this.fraudErrors = fraudErrors;
    }

    public List<FraudError> getFraudErrors() {
        return fraudErrors;
    }
}
