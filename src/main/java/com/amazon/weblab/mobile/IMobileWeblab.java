package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.concurrent.RejectedExecutionException;

/**
 * One weblab as a client sees it when asked: the treatment it had then, and the means to record
 * that the customer was exposed to it.
 */
public interface IMobileWeblab {

    /**
     * @return the treatment, such as "C" or "T1".
     */
    String getTreatmentAssignment();

    /**
     * Records a trigger for the assignment and returns it.
     *
     * @throws RejectedExecutionException if the client can't queue the trigger
     */
    TreatmentAssignment getTreatmentAndRecordTrigger();

    /**
     * Records, in the background, that the customer was exposed to the treatment.
     *
     * @throws RejectedExecutionException if the client can't queue the trigger
     */
    void recordTrigger();
}
