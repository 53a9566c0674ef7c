/*
 * Jackson-built result that holds per-line-item edit eligibility and a map of overcharge reason
 * string overrides, both kept exactly as deserialized.
 */
package com.amazon.ihm.snoo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Map;

public class GetEditEligibilityByPurchaseIdOutput {
    private final Map<String, LineItemEditEligibility> lineItemEditEligibilityMap;
    private final Map<String, String> overchargeReasonStringOverrides;

    /**
     * Jackson fills this from the JSON fields eligibilityByLineItem and
     * overchargeReasonStringOverrides; under Jackson's default settings, either argument is null
     * when its field is absent.
     */
    @JsonCreator
    public GetEditEligibilityByPurchaseIdOutput(
            @JsonProperty("eligibilityByLineItem") Map<String, LineItemEditEligibility> lineItemEditEligibilityMap,
            @JsonProperty("overchargeReasonStringOverrides") Map<String, String> overchargeReasonStringOverrides) {
        // Both maps are stored by reference and not copied, so the getters return these same
        // instances and any change a caller makes shows through.
        this.lineItemEditEligibilityMap = lineItemEditEligibilityMap;
        this.overchargeReasonStringOverrides = overchargeReasonStringOverrides;
    }

    public Map<String, LineItemEditEligibility> getLineItemEditEligibilityMap() {
        return lineItemEditEligibilityMap;
    }

    public Map<String, String> getOverchargeReasonStringOverrides() {
        return overchargeReasonStringOverrides;
    }

    @Override public String toString() {
        return MoreObjects.toStringHelper("Output")
                .add("eligibilityByLineItem", getLineItemEditEligibilityMap())
                .add("overchargeReasonStringOverrides", getOverchargeReasonStringOverrides())
                .toString();
    }
}
