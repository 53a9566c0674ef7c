/*
 * Immutable holder for the error type reported for a failed device deregistration.
 */
package com.amazon.identity.auth.device;

import com.amazon.identity.kcpsdk.auth.DeregisterDeviceErrorType;

public class DeregisterDeviceError {
    private final DeregisterDeviceErrorType errorType;

    public DeregisterDeviceError(final DeregisterDeviceErrorType errorType) {
        this.errorType = errorType;
    }

    public DeregisterDeviceErrorType getErrorType() {
        return errorType;
    }
}
