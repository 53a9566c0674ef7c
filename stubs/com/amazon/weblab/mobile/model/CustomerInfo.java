// Stand-in for com.amazon.weblab.mobile.model.CustomerInfo of the weblab client library (not served).
package com.amazon.weblab.mobile.model;

/**
 * The customer a weblab client works for; the directed id may be null (signed out).
 * Two instances are equal when their directed ids are.
 */
public class CustomerInfo {
    private String mDirectedId;

    public CustomerInfo(final String directedId) {
        mDirectedId = directedId;
    }

    public String getDirectedId() {
        return mDirectedId;
    }

    public void setDirectedId(final String directedId) {
        mDirectedId = directedId;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CustomerInfo)) {
            return false;
        }
        final String otherId = ((CustomerInfo) other).mDirectedId;
        return mDirectedId == null ? otherId == null : mDirectedId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return mDirectedId == null ? 0 : mDirectedId.hashCode();
    }
}
