package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class GetCustomerServicePhoneSupportAvailabilityV2Output {

    private final String hourOfOperationSummary;
    private final String alternateSupportPhoneNumber;
    /**
     * A primitive, so an absent property reads as false: phone support unavailable.
     */
    private final boolean currentlyAvailable;

    @JsonCreator
    public GetCustomerServicePhoneSupportAvailabilityV2Output(
            @JsonProperty("hourOfOperationSummary") String hourOfOperationSummary,
            @JsonProperty("alternateSupportPhoneNumber") String alternateSupportPhoneNumber,
            @JsonProperty("currentlyAvailable") boolean currentlyAvailable) {
        this.hourOfOperationSummary = hourOfOperationSummary;
        this.alternateSupportPhoneNumber = alternateSupportPhoneNumber;
        this.currentlyAvailable = currentlyAvailable;
    }

    public String getHourOfOperationSummary() {
        return hourOfOperationSummary;
    }

    public String getAlternateSupportPhoneNumber() {
        return alternateSupportPhoneNumber;
    }

    public boolean isCurrentlyAvailable() {
        return currentlyAvailable;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Output")
            .add("hourOfOperationSummary", hourOfOperationSummary)
            .add("alternateSupportPhoneNumber", alternateSupportPhoneNumber)
            .add("currentlyAvailable", currentlyAvailable)
            .toString();
    }
}
