package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * One page of trips. A null paginationToken marks the last page.
 */
public class GetDetailedShoppingTripsOutput {

    private final List<DetailedShoppingTrip> detailedShoppingTrips;
    private final String paginationToken;

    @JsonCreator
    public GetDetailedShoppingTripsOutput(
            @JsonProperty("detailedShoppingTrips") List<DetailedShoppingTrip> detailedShoppingTrips,
            @JsonProperty("paginationToken") String paginationToken) {
        // copyOf throws on a null list, as from missing JSON, so a page always has a list.
        this.detailedShoppingTrips = ImmutableList.copyOf(detailedShoppingTrips);
        this.paginationToken = paginationToken;
    }

    public List<DetailedShoppingTrip> getDetailedShoppingTrips() {
        return detailedShoppingTrips;
    }

    public String getPaginationToken() {
        return paginationToken;
    }

    @Override
    public String toString() {
        // Prints the number of trips rather than the trips themselves.
        return MoreObjects.toStringHelper("Output")
                .add("numDetailedShoppingTrips", getDetailedShoppingTrips().size())
                .add("paginationToken", getPaginationToken())
                .toString();
    }
}
