package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

/**
 * The assignments a service call returned, and the weblabs it returned without treatment
 * (deactivated), whose assignment is built once their default treatment is known.
 */
public class MobileWeblabGetTreatmentAssignmentResponse {

    /**
     * Builds the assignment of a deactivated weblab from its default treatment.
     */
    public interface DeactivatedTreatmentAssignmentBuilder {
        TreatmentAssignment build(String defaultTreatment);
    }

    private final Map<String, TreatmentAssignment> mTreatmentAssignments;
    private final Map<String, DeactivatedTreatmentAssignmentBuilder> mDeactivatedWeblabs;

    public MobileWeblabGetTreatmentAssignmentResponse(final Map<String, TreatmentAssignment> treatmentAssignments,
            final Map<String, DeactivatedTreatmentAssignmentBuilder> deactivatedWeblabs) {
        mTreatmentAssignments = treatmentAssignments;
        mDeactivatedWeblabs = deactivatedWeblabs;
    }

    /**
     * @return the assignments by weblab name (the map itself, not a copy).
     */
    public Map<String, TreatmentAssignment> getTreatmentAssignments() {
        return mTreatmentAssignments;
    }

    /**
     * @return the deactivated weblabs by name.
     */
    public Map<String, DeactivatedTreatmentAssignmentBuilder> getDeactivatedWeblabs() {
        return mDeactivatedWeblabs;
    }
}
