package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

public class GetEmailAddressV2Output {

    private final String emailAddress;

    @JsonCreator
    public GetEmailAddressV2Output(@JsonProperty("emailAddress") String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String toString() {
        // The address is always printed as REDACTED, so logging this object never shows it.
        return MoreObjects.toStringHelper("Output")
            .add("emailAddress", "REDACTED")
            .toString();
    }
}
