// Stand-in for the sign-in library's EnvironmentUtils (com.amazon.identity.auth.device.env, not served by any registry): the host its web services are reached at.
package com.amazon.identity.auth.device.env;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The environment of the sign-in stand-in: one host for its web services, the system property
 * standin.signin.host (a host name, optionally with ":port"; default localhost), read at each call.
 */
public final class EnvironmentUtils {
    private static final EnvironmentUtils INSTANCE = new EnvironmentUtils();

    private EnvironmentUtils() {
    }

    public static EnvironmentUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The configured host of the web services.
     */
    public String getAuthHost() {
        final String host = System.getProperty("standin.signin.host");
        return host == null || host.trim().isEmpty() ? "localhost" : host.trim();
    }

    /**
     * An HTTPS URL of the path on the host.
     *
     * @param host a host name, optionally with ":port"
     * @param path an absolute path
     */
    public URL buildUrl(final String host, final String path) throws MalformedURLException {
        if (host == null || host.isEmpty() || host.contains("/")) {
            throw new MalformedURLException("Not a host: " + host);
        }
        if (path == null || !path.startsWith("/")) {
            throw new MalformedURLException("Not an absolute path: " + path);
        }
        return new URL("https://" + host + path);
    }

    /**
     * Checks that the configured host makes URLs.
     *
     * @throws IllegalStateException when standin.signin.host is no host
     */
    public static void verifyEnvironment() {
        final String host = INSTANCE.getAuthHost();
        try {
            INSTANCE.buildUrl(host, "/");
        } catch (final MalformedURLException e) {
            throw new IllegalStateException("standin.signin.host is not a host: " + host, e);
        }
    }
}
