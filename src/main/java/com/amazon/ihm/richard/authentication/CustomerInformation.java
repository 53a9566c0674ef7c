package com.amazon.ihm.richard.authentication;

/**
 * The customer's name and email address as loaded by {@link CustomerInformationLoader}. Either
 * may be null when its lookup failed.
 */
public class CustomerInformation {

    private String name;
    private String emailAddress;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(final String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
