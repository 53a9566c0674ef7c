/*
 * Holds the call context id returned after starting a customer service call, built by Jackson from
 * a JSON object with a callContextId property.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class InitiateCustomerServiceCallOutput {
    private String callContextId;

    /**
     * Jackson passes null for a missing callContextId property, and the constructor stores it
     * unchecked.
     */
    @JsonCreator
    public InitiateCustomerServiceCallOutput(@JsonProperty("callContextId") String callContextId) {
        this.callContextId = callContextId;
    }

    public String getCallContextId() {
        return callContextId;
    }

    @Override
    public String toString() {
        // The string form is labelled "Output" rather than with the class name.
        return MoreObjects.toStringHelper("Output")
            .add("callContextId", callContextId)
            .toString();
    }
}
