// Stand-in for com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration of the weblab client library (not served).
package com.amazon.weblab.mobile.settings;

import java.util.concurrent.TimeUnit;

/**
 * Runtime configuration given by the app: the backup directory, plus the endpoint and whether to
 * update at creation. Assignments live 30 minutes unless the service says otherwise, and a failed
 * call is retried once.
 */
public class MobileWeblabRuntimeConfiguration implements IMobileWeblabRuntimeConfiguration {
    private final String mDirectory;
    private MobileWeblabServiceEndpoint mEndpoint = MobileWeblabServiceEndpoint.PROD;
    private boolean mUpdateAtInitEnabled;
    private final Interval mTtl = new Interval(30, TimeUnit.MINUTES);
    private final int mNetworkRetries = 1;

    public MobileWeblabRuntimeConfiguration(final String directory) {
        mDirectory = directory;
    }

    public void setEndpoint(final MobileWeblabServiceEndpoint endpoint) {
        mEndpoint = endpoint;
    }

    public void setUpdateAtInitEnabled(final boolean updateAtInitEnabled) {
        mUpdateAtInitEnabled = updateAtInitEnabled;
    }

    @Override
    public String getDirectory() {
        return mDirectory;
    }

    @Override
    public MobileWeblabServiceEndpoint getEndpoint() {
        return mEndpoint;
    }

    @Override
    public Interval getTtl() {
        return mTtl;
    }

    @Override
    public int getNetworkRetries() {
        return mNetworkRetries;
    }

    @Override
    public boolean isUpdateAtInitEnabled() {
        return mUpdateAtInitEnabled;
    }
}
