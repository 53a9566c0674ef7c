package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * The status stays a raw String, so callers compare it with the StatusCode names and values
 * outside StatusCode pass through unchanged.
 */
public class GetCustomerServiceCallStatusOutput {

    private final String callStatusCode;

    @JsonCreator
    public GetCustomerServiceCallStatusOutput(@JsonProperty("callStatusCode") String callStatusCode) {
        this.callStatusCode = callStatusCode;
    }

    public String getCallStatusCode() {
        return callStatusCode;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Output")
            .add("callStatusCode", callStatusCode)
            .toString();
    }

    /**
     * The states of a call: waiting for an agent, talking to one, and ended.
     */
    public enum StatusCode {
        PENDING,
        CONNECTED,
        DISCONNECTED
    }
}
