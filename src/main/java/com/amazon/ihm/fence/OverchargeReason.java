/*
 * Reason for an overcharge: a required reason code string and optional free-form feedback.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class OverchargeReason {
    private final String reasonCode;
    private final String freeFormFeedback;

    public OverchargeReason(String reasonCode, String freeFormFeedback) {
        // checkNotNull throws NullPointerException for a null code, while freeFormFeedback may be
        // null.
        this.reasonCode = Preconditions.checkNotNull(reasonCode);
        this.freeFormFeedback = freeFormFeedback;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public String getFreeFormFeedback() {
        return freeFormFeedback;
    }

    @Override
    public String toString() {
        // Only the reason code is printed; the free-form feedback is left out of the string.
        return MoreObjects.toStringHelper(this)
            .add("reasonCode", getReasonCode())
            .toString();
    }
}
