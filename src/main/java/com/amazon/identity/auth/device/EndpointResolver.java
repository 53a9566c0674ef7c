package com.amazon.identity.auth.device;

import com.amazon.identity.auth.device.env.EnvironmentUtils;

/**
 * Finds the host of the web services for an account.
 */
final class EndpointResolver {
    private static final String TAG = "EndpointResolver";

    private EndpointResolver() {
    }

    /**
     * The environment's host; every account on this device is served by it.
     */
    static String resolveHost(final AppContext context, final String directedId) {
        final String host = EnvironmentUtils.getInstance().getAuthHost();
        Logger2.info(TAG, "Host for " + directedId + " in " + context.getPackageName() + ": " + host);
        return host;
    }
}
