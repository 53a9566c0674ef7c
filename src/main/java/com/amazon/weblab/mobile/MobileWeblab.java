/*
 * Wraps the assignment its client held when getWeblab was called, so every call on one instance
 * returns that same assignment object. Triggers go back to the client's recordTrigger only when
 * the weblab wasn't locked and the assignment may trigger; otherwise a metric is logged and
 * nothing is queued.
 */
package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

/**
 * A weblab with the assignment its client held when it was asked for.
 */
class MobileWeblab implements IMobileWeblab {
    private final MobileWeblabClient mClient;
    private final TreatmentAssignment mAssignment;
    private final boolean mLocked;

    MobileWeblab(final MobileWeblabClient client, final TreatmentAssignment assignment, final boolean locked) {
        mClient = client;
        mAssignment = assignment;
        mLocked = locked;
    }

    @Override
    public String getTreatmentAssignment() {
        return mAssignment.getTreatment();
    }

    @Override
    public TreatmentAssignment getTreatmentAndRecordTrigger() {
        // The trigger is recorded before the return, so a RejectedExecutionException from the
        // client's full queue reaches the caller and no assignment is returned.
        recordTrigger();
        return mAssignment;
    }

    @Override
    public void recordTrigger() {
        // A locked treatment or one the service didn't assign (a default) records no trigger.
        if (mLocked) {
            MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_OVERRIDDEN_LOCALLY,
                    mClient.getIdentifier());
            return;
        }
        if (!mAssignment.getMayTrigger()) {
            MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_OVERRIDDEN
                    + mAssignment.getWeblabName(), mClient.getIdentifier());
            return;
        }
        mClient.recordTrigger(mAssignment);
    }
}
