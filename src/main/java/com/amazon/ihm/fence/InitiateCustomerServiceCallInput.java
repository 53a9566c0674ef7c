/*
 * Carries a customer phone number and feedback message metadata as input for starting a customer
 * service call, and keeps the phone number out of its string form.
 */
package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;

public class InitiateCustomerServiceCallInput {
    private String customerPhoneNumber;
    private final FeedbackMessageMetadata messageMetadata;

    public InitiateCustomerServiceCallInput(String customerPhoneNumber, FeedbackMessageMetadata messageMetadata) {
        this.customerPhoneNumber = customerPhoneNumber;
        this.messageMetadata = messageMetadata;
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public FeedbackMessageMetadata getMessageMetadata() {
        return messageMetadata;
    }

    @Override
    public String toString() {
        // The phone number is printed as a fixed string here, while getCustomerPhoneNumber still
        // returns the real value.
        return MoreObjects.toStringHelper(this)
            .add("customerPhoneNumber", "REDACTED")
            .add("messageMetadata", getMessageMetadata())
            .toString();
    }
}
