/*
 * Response carrying a single payment instrument id, filled by Jackson from the paymentInstrumentId
 * key through the constructor and exposed by a getter.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GetPaymentPreferenceV2Output
{
    private final String paymentInstrumentId;

    @JsonCreator
    public GetPaymentPreferenceV2Output(@JsonProperty("paymentInstrumentId") String paymentInstrumentId)
    {
        this.paymentInstrumentId = paymentInstrumentId;
    }

    public String getPaymentInstrumentId() {
        return paymentInstrumentId;
    }
}
