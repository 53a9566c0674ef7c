package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;

public class CancelPendingCustomerServiceCallInput {

    private final String callContextId;

    /**
     * Names the pending call by the id that initiateCustomerServiceCall returned.
     */
    public CancelPendingCustomerServiceCallInput(String callContextId) {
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
