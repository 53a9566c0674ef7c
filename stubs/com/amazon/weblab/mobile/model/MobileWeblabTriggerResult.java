// Stand-in for com.amazon.weblab.mobile.model.MobileWeblabTriggerResult of the weblab client library (not served).
package com.amazon.weblab.mobile.model;

/**
 * The outcome of recording a trigger.
 */
public enum MobileWeblabTriggerResult {
    SUCCESSFUL,
    /**
     * The service holds another allocation for the weblab than the one triggered.
     */
    REJECTED_FOR_ALLOCATION_MISMATCH
}
