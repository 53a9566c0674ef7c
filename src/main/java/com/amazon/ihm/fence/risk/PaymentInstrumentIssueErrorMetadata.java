/*
 * Metadata for payment-instrument issues, listing one error per instrument read from the JSON
 * property "paymentInstruments". The list is stored as given, and nothing shown here reassigns it.
 */
package com.amazon.ihm.fence.risk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PaymentInstrumentIssueErrorMetadata extends EvaluateCustomerErrorMetadata{
    private List<PaymentInstrumentError> paymentInstrumentErrors;

    @JsonCreator
    public PaymentInstrumentIssueErrorMetadata(@JsonProperty("paymentInstruments") List<PaymentInstrumentError> paymentInstrumentErrors) {
        this.paymentInstrumentErrors = paymentInstrumentErrors;
    }

    public List<PaymentInstrumentError> getPaymentInstrumentErrors() {
        return paymentInstrumentErrors;
    }
}
