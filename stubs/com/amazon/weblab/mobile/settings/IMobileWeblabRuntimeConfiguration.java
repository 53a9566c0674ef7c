// Stand-in for com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration of the weblab client library (not served).
package com.amazon.weblab.mobile.settings;

/**
 * How a weblab client runs: where it keeps its backup, which service it calls, for how long
 * assignments hold, and how often a failed call is retried.
 */
public interface IMobileWeblabRuntimeConfiguration {

    /**
     * @return the directory that holds the client's backup of its assignments.
     */
    String getDirectory();

    MobileWeblabServiceEndpoint getEndpoint();

    /**
     * @return the time to live of an assignment when the service gives none.
     */
    Interval getTtl();

    /**
     * @return how many times a failed service call is retried.
     */
    int getNetworkRetries();

    /**
     * @return true if the client fetches assignments as soon as it is created.
     */
    boolean isUpdateAtInitEnabled();
}
