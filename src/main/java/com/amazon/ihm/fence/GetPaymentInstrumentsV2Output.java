/*
 * Response holding a list of PaymentInstrument values and the id of the default one, both set once
 * by Jackson through the annotated constructor and returned by the getters as stored.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetPaymentInstrumentsV2Output {

    private final List<PaymentInstrument> paymentInstruments;
    /**
     * Stored as given: the constructor does not check that this id matches an instrument in the
     * list, and either field may be null.
     */
    private final String defaultPaymentInstrumentId;

    @JsonCreator
    public GetPaymentInstrumentsV2Output(@JsonProperty("paymentInstruments") List<PaymentInstrument> paymentInstruments,
                                         @JsonProperty("defaultPaymentInstrumentId") String defaultPaymentInstrumentId)
    {
        this.paymentInstruments = paymentInstruments;
        this.defaultPaymentInstrumentId = defaultPaymentInstrumentId;
    }

    public List<PaymentInstrument> getPaymentInstruments() {
        return paymentInstruments;
    }


    public String getDefaultPaymentInstrumentId() {
        return defaultPaymentInstrumentId;
    }

}
