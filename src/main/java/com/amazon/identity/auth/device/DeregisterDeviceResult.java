/*
 * Outcome of a deregistration; error stays null unless setError records a failure.
 */
package com.amazon.identity.auth.device;

public class DeregisterDeviceResult {

    private DeregisterDeviceError error;

    public DeregisterDeviceError getError() {
        return error;
    }

    public void setError(final DeregisterDeviceError error) {
        this.error = error;
    }

}
