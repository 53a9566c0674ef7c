package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;

/**
 * Asks for one page of trips. A null paginationToken asks for the first page; oldestTripStartDate,
 * in epoch seconds, leaves out older trips when given.
 */
public class GetDetailedShoppingTripsInput {

    private final String paginationToken;
    private final Long oldestTripStartDate;

    private GetDetailedShoppingTripsInput(final Builder builder) {
        this.paginationToken = builder.paginationToken;
        this.oldestTripStartDate = builder.oldestTripStartDate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPaginationToken() {
        return paginationToken;
    }

    public Long getOldestTripStartDate() {
        return oldestTripStartDate;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("paginationToken", getPaginationToken())
                .add("oldestTripStartDate", getOldestTripStartDate())
                .toString();
    }

    /**
     * Both values are optional; null leaves them unset.
     */
    public static final class Builder {

        private String paginationToken;
        private Long oldestTripStartDate;

        private Builder() {
        }

        public Builder withPaginationToken(final String val) {
            paginationToken = val;
            return this;
        }

        public Builder withOldestTripStartDate(final Long val) {
            oldestTripStartDate = val;
            return this;
        }

        public GetDetailedShoppingTripsInput build() {
            return new GetDetailedShoppingTripsInput(this);
        }
    }
}
