package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Collection;

/**
 * The weblab service as the client sees it. Calls block on the network.
 */
public interface IServiceProxy {

    /**
     * Gets the assignments of the given weblabs.
     *
     * @throws MobileWeblabException if the call fails or returns no assignment
     */
    MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(SessionInfo sessionInfo,
            CustomerInfo customerInfo, Collection<String> weblabs) throws MobileWeblabException;

    /**
     * Records that the customer was exposed to the assignment.
     *
     * @throws MobileWeblabException if the call fails
     */
    MobileWeblabTriggerResult recordTrigger(TreatmentAssignment treatmentAssignment, SessionInfo sessionInfo,
            CustomerInfo customerInfo) throws MobileWeblabException;
}
