package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;

public class GetCustomerServiceCallStatusInput {

    private final String callContextId;

    /**
     * Names the call by the id that initiateCustomerServiceCall returned.
     */
    public GetCustomerServiceCallStatusInput(String callContextId) {
        this.callContextId = callContextId;
    }

    public String getCallContextId() {
        return callContextId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("callContextId", callContextId)
            .toString();
    }
}
