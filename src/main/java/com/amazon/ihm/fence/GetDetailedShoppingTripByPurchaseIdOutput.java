package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class GetDetailedShoppingTripByPurchaseIdOutput {

    private final DetailedShoppingTrip detailedShoppingTrip;

    /**
     * Jackson builds this from the detailedShoppingTrip property; an absent property leaves it null.
     */
    @JsonCreator
    public GetDetailedShoppingTripByPurchaseIdOutput(
            @JsonProperty("detailedShoppingTrip") DetailedShoppingTrip detailedShoppingTrip) {
        this.detailedShoppingTrip = detailedShoppingTrip;
    }

    public DetailedShoppingTrip getDetailedShoppingTrip() {
        return detailedShoppingTrip;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Output")
                .add("detailedShoppingTrip", getDetailedShoppingTrip())
                .toString();
    }
}
