package com.amazon.ihm.fence.purchase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The payment instrument a line item was charged to: its id and its payment method. Both are
 * stored as given and are null when their key is absent.
 */
public class PaymentInstrument {

    private final String id;
    private final String method;

    @JsonCreator
    public PaymentInstrument(
        @JsonProperty("id")
        String id,

        @JsonProperty("method")
        String method
    ) {
        this.id = id;
        this.method = method;
    }

    public String getId() {
        return this.id;
    }

    public String getMethod() {
        return this.method;
    }
}
