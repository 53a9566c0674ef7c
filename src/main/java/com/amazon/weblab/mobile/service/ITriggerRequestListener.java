package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

/**
 * Told when the service rejects a trigger because it holds another allocation.
 */
public interface ITriggerRequestListener {

    /**
     * @param treatments the assignments the service holds, by weblab name
     */
    void notifyMismatchAllocation(SessionInfo sessionInfo, CustomerInfo customerInfo,
            Map<String, TreatmentAssignment> treatments);
}
