package com.amazon.identity.auth.device;

import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.env.EnvironmentUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The connection state the requests of one source share. A holder whose last request failed on
 * the network is soft-failed: its next request gets a single attempt, and a request that gets an
 * answer clears the flag. Without a source, requests go unauthenticated to the environment's host.
 */
public class ConnectionHolder {
    private final RequestSource mSource;
    private volatile boolean mSoftFailed;

    public ConnectionHolder(final RequestSource source) {
        this.mSource = source;
    }

    public boolean isSoftFailed() {
        return mSoftFailed;
    }

    public void setSoftFailed(final boolean softFailed) {
        this.mSoftFailed = softFailed;
    }

    URL buildUrl(final AuthRequest request) throws MalformedURLException {
        if (mSource == null) {
            final EnvironmentUtils environment = EnvironmentUtils.getInstance();
            return environment.buildUrl(environment.getAuthHost(), request.getPath());
        }
        return mSource.buildUrl(request.getPath());
    }

    AuthenticationMethod getAuthenticationMethod() {
        return mSource == null ? null : mSource.getAuthenticationMethod();
    }
}
