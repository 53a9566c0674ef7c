/*
 * Pairs the shopping trip before an adjustment with the trip after it, both read by Jackson from
 * the originalShoppingTrip and updatedShoppingTrip keys.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class AdjustQuantitiesOutput {

    private final DetailedShoppingTrip originalShoppingTrip;
    private final DetailedShoppingTrip updatedShoppingTrip;

    /**
     * Jackson fills the final fields through this annotated constructor; a key absent from the
     * JSON leaves that trip null.
     */
    @JsonCreator
    public AdjustQuantitiesOutput(@JsonProperty("originalShoppingTrip")
            DetailedShoppingTrip originalShoppingTrip,
            @JsonProperty("updatedShoppingTrip")
                    DetailedShoppingTrip updatedShoppingTrip) {
        this.originalShoppingTrip = originalShoppingTrip;
        this.updatedShoppingTrip = updatedShoppingTrip;
    }

    public DetailedShoppingTrip getOriginalShoppingTrip() {
        return originalShoppingTrip;
    }

    public DetailedShoppingTrip getUpdatedShoppingTrip() {
        return updatedShoppingTrip;
    }

    @Override
    public String toString() {
        // Labelled Output, with each trip printed through DetailedShoppingTrip.toString.
        return MoreObjects.toStringHelper("Output")
                .add("originalShoppingTrip", getOriginalShoppingTrip())
                .add("updatedShoppingTrip", getUpdatedShoppingTrip())
                .toString();
    }
}
