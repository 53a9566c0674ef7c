/*
 * Jackson-built pair of a decrementMaxQuantity count and a decrementEligibilityStatus string for
 * one line item.
 */
package com.amazon.ihm.snoo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class LineItemEditEligibility {
    private final int decrementMaxQuantity;
    private final String decrementEligibilityStatus;

    /**
     * decrementMaxQuantity is a primitive int, so under Jackson's default settings a missing field
     * arrives as 0 rather than null.
     */
    @JsonCreator
    public LineItemEditEligibility(
            @JsonProperty("decrementMaxQuantity") int decrementMaxQuantity,
            @JsonProperty("decrementEligibilityStatus") String decrementEligibilityStatus) {
        this.decrementMaxQuantity = decrementMaxQuantity;
        // The status is stored as any string; nothing here checks it against the
        // DecrementEligibilityStatus constants.
        this.decrementEligibilityStatus = decrementEligibilityStatus;
    }

    public int getDecrementMaxQuantity() {
        return decrementMaxQuantity;
    }

    public String getDecrementEligibilityStatus() {
        return decrementEligibilityStatus;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("decrementMaxQuantity", getDecrementMaxQuantity())
                .add("decrementEligibilityStatus", getDecrementEligibilityStatus())
                .toString();
    }
}
