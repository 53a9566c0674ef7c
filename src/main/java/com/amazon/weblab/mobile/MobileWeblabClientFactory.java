package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabRuntimeConfiguration;

/**
 * Creates weblab clients.
 */
public final class MobileWeblabClientFactory {

    private MobileWeblabClientFactory() {
    }

    /**
     * Creates a client; it restores its backup, and fetches the treatments at once when the
     * configuration asks for an update at creation. Call it off the main thread.
     *
     * @param directedId the customer, or null
     * @throws IllegalArgumentException if an argument or a value of the attributes or the
     *             configuration is missing
     */
    public static IMobileWeblabClient createMobileWeblabClient(final MobileWeblabClientAttributes clientAttributes,
            final MobileWeblabRuntimeConfiguration runtimeConfiguration, final String sessionId,
            final String marketplaceId, final String directedId, final Context applicationContext)
            throws IllegalArgumentException {
        if (clientAttributes == null) {
            throw new IllegalArgumentException("clientAttributes can't be null.");
        }
        if (runtimeConfiguration == null) {
            throw new IllegalArgumentException("runtimeConfiguration can't be null.");
        }
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext can't be null.");
        }
        checkNotEmpty(sessionId, "sessionId");
        checkNotEmpty(marketplaceId, "marketplaceId");
        checkNotEmpty(clientAttributes.getIdentifier(), "identifier");
        checkNotEmpty(clientAttributes.getApplicationName(), "application name");
        checkNotEmpty(clientAttributes.getApplicationVersion(), "application version");
        checkNotEmpty(clientAttributes.getOSVersion(), "OS version");
        checkNotEmpty(runtimeConfiguration.getDirectory(), "directory");
        if (clientAttributes.getOSName() == null) {
            throw new IllegalArgumentException("OS can't be null.");
        }

        // Service requests read the package name and the app label through the holder.
        ApplicationContextHolder.setApplicationContext(applicationContext.getApplicationContext());
        return new MobileWeblabClient(clientAttributes, runtimeConfiguration, sessionId, marketplaceId,
                directedId);
    }

    private static void checkNotEmpty(final String value, final String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " can't be null nor empty.");
        }
    }
}
