package com.amazon.weblab.mobile.service;

/**
 * One weblab's assignment as the service sent it. A null treatment marks a weblab the service
 * doesn't know or has deactivated; a null version, a treatment without allocation version.
 */
class ServiceAssignment {
    private final String mWeblabName;
    private final String mTreatment;
    private final String mVersion;
    private final boolean mMayTrigger;

    ServiceAssignment(final String weblabName, final String treatment, final String version,
            final boolean mayTrigger) {
        mWeblabName = weblabName;
        mTreatment = treatment;
        mVersion = version;
        mMayTrigger = mayTrigger;
    }

    String getWeblabName() {
        return mWeblabName;
    }

    String getTreatment() {
        return mTreatment;
    }

    String getVersion() {
        return mVersion;
    }

    boolean getMayTrigger() {
        return mMayTrigger;
    }
}
