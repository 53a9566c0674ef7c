/*
 * Immutable JSON result of a key check: whether ZDA was performed, the recognition token,
 * gate-block details, and an EvaluateCustomerError from the risk package.
 */
package com.amazon.ihm.fence;

import com.amazon.ihm.fence.risk.EvaluateCustomerError;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableCheckKeyOutput.class)
@JsonDeserialize(as = ImmutableCheckKeyOutput.class)
public interface CheckKeyOutput {

    /**
     * Boolean accessor uses the is prefix, with the JSON key zdaPerformed set explicitly.
     */
    @JsonProperty("zdaPerformed")
    boolean isZdaPerformed();

    @JsonProperty("recognitionToken")
    String getRecognitionToken();

    @JsonProperty("blockedAtGateInfo")
    BlockedAtGateInfo getBlockedAtGateInfo();

    @JsonProperty("error")
    EvaluateCustomerError getError();
}
