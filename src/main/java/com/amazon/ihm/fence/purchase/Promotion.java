/*
 * Holds one promotion's id, description and charge reference as final Strings read by Jackson;
 * none is checked for null and no equals or hashCode is defined, so instances compare by identity.
 */
package com.amazon.ihm.fence.purchase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Promotion {

    private final String id;
    private final String description;
    private final String chargeReference;

    @JsonCreator
    public Promotion(
        @JsonProperty("id")
        String id,

        @JsonProperty("description")
        String description,

        @JsonProperty("chargeReference")
        String chargeReference
    ){
        this.id = id;
        this.description = description;
        this.chargeReference = chargeReference;
    }
    
    /**
     * @return the promotion identifier
     */
    public String getId() {
        return this.id;
    }
    
    /**
     * @return the promotion description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the stored String as is; nothing here resolves it to a Charge.
     */
    public String getChargeReference() {
        return chargeReference;
    }
}
