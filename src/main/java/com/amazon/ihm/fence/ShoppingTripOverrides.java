/*
 * Immutable overrides for a shopping trip, holding a single doNotCharge flag read from JSON.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class ShoppingTripOverrides {

    private final boolean doNotCharge;

    /**
     * The flag is a primitive, so under Jackson's defaults a missing doNotCharge key leaves it
     * false.
     */
    @JsonCreator
    public ShoppingTripOverrides(
            @JsonProperty("doNotCharge") final boolean doNotCharge) {
        this.doNotCharge = doNotCharge;
    }

    public boolean doNotCharge() {
        return doNotCharge;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Overrides")
                .add("doNotCharge", doNotCharge())
                .toString();
    }
}
