/*
 * Pairs a cached TreatmentAssignment with an invalidation flag. Being Serializable lets it be
 * stored inside a StorageEntity backup.
 */
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.io.Serializable;

/**
 * A cached assignment and whether it was invalidated (it stays until a new one replaces it).
 */
public class TreatmentAssignmentWithInvalidation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TreatmentAssignment mTreatmentAssignment;
    private boolean mInvalidated;

    public TreatmentAssignmentWithInvalidation(final TreatmentAssignment treatmentAssignment,
            final boolean invalidated) {
        mTreatmentAssignment = treatmentAssignment;
        mInvalidated = invalidated;
    }

    public TreatmentAssignment getTreatmentAssignment() {
        return mTreatmentAssignment;
    }

    public boolean isInvalidated() {
        return mInvalidated;
    }

    /**
     * The flag only goes one way. Nothing here clears it, so an entry stays invalidated until a
     * new object replaces it.
     */
    public void setInvalidated() {
        mInvalidated = true;
    }
}
