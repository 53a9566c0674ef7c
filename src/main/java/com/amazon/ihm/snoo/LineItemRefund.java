/*
 * Immutable Jackson-built record of one line item refund. It holds the reversal details for each
 * component keyed by string, a creation timestamp as a long, a reversal status and a reason code.
 */
package com.amazon.ihm.snoo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/** Collection of refund info for the line item AKA order component. */
public class LineItemRefund {
    private final Map<String, ReversalComponentDetails> reversalComponentMap;
    private final long creationDate;
    private final String reversalStatus;
    private final String reasonCode;

    /**
     * The JSON names differ from the field names: components fills reversalComponentMap and status
     * fills reversalStatus. Renaming a Java field therefore leaves the wire format unchanged.
     */
    @JsonCreator
    public LineItemRefund(
            @JsonProperty("components") Map<String, ReversalComponentDetails> reversalComponentMap,
            @JsonProperty("creationDate") long creationDate,
            @JsonProperty("status") String reversalStatus,
            @JsonProperty("reasonCode") String reasonCode) {
        // The component map is kept by reference, without a copy.
        this.reversalComponentMap = reversalComponentMap;
        this.creationDate = creationDate;
        this.reversalStatus = reversalStatus;
        this.reasonCode = reasonCode;
    }

    public Map<String, ReversalComponentDetails> getReversalComponentMap() {
        return reversalComponentMap;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public String getReversalStatus() {
        return reversalStatus;
    }

    public String getReasonCode() {
        return reasonCode;
    }
}
