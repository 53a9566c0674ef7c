/*
 * Input pairing a customer device id with a push device token for registration.
 */
package com.amazon.ihm.fence;

import com.amazon.ihm.lemmings.PushDeviceToken;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class RegisterDeviceTokenInput {
    private final String customerDeviceId;
    private final PushDeviceToken pushDeviceToken;

    public RegisterDeviceTokenInput(
            final String customerDeviceId,
            final PushDeviceToken pushDeviceToken) {
        // The device id must be non-null or construction fails with NullPointerException, while
        // the token may be null.
        this.customerDeviceId = Preconditions.checkNotNull(customerDeviceId);
        this.pushDeviceToken = pushDeviceToken;
    }

    public String getCustomerDeviceId() {
        return customerDeviceId;
    }

    public PushDeviceToken getPushDeviceToken() {
        return pushDeviceToken;
    }

    /**
     * Prints only the device id, under the label Input, which keeps the push token out of log
     * output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Input")
                .add("customerDeviceId", getCustomerDeviceId())
                .toString();
    }
}
