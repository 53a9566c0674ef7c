/*
 * Holds one charge as final fields, a String type, a Currency amount and a String reference,
 * filled by Jackson from the JSON fields "type", "amount" and "reference".
 */
package com.amazon.ihm.fence.purchase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Charge {

    /**
     * A free String with no null check; the constructor does not test it against ChargeType.
     */
    private final String type;
    private final Currency amount;
    private final String reference;

    @JsonCreator
    public Charge(
        @JsonProperty("type")
        String type,

        @JsonProperty("amount")
        Currency amount,

        @JsonProperty("reference")
        String reference
    ) {
        this.type = type;
        this.amount = amount;
        this.reference = reference;
    }

    public String getType() {
        return type;
    }

    public Currency getAmount() {
        return this.amount;
    }

    public String getReference() {
        return this.reference;
    }
}
