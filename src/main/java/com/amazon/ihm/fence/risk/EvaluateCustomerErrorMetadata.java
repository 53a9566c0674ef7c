/*
 * Abstract root of error metadata. Jackson reads the "__type" property of the JSON object and
 * picks the one of three subclasses whose registered name matches it exactly, so payment-failure,
 * instrument and fraud details each deserialize into their own type.
 */
package com.amazon.ihm.fence.risk;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "__type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = OrderPaymentFailureErrorMetadata.class,
        name = "com.amazon.ihmfence.coral#OrderPaymentFailureErrorMetadata"),
        @JsonSubTypes.Type(value = PaymentInstrumentIssueErrorMetadata.class,
                name = "com.amazon.ihmfence.coral#PaymentInstrumentIssueErrorMetadata"),
        @JsonSubTypes.Type(value = FraudErrorMetadata.class,
        name = "com.amazon.ihmfence.coral#FraudErrorMetadata"),
})
public abstract class EvaluateCustomerErrorMetadata {
}
