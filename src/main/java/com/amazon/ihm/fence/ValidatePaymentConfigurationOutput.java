/*
 * Single-string response reporting the status of a payment configuration check. The value is
 * stored as received and never checked against a fixed set.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ValidatePaymentConfigurationOutput {

    private final String status;

    @JsonCreator
    public ValidatePaymentConfigurationOutput(
            @JsonProperty("status") final String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
