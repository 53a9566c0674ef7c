package com.amazon.identity.auth.device;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class ConnectionUtils {

    private ConnectionUtils() {
    }

    /**
     * Opens a secure connection to the URL, authenticated by the method (unauthenticated when it
     * is null). Nothing is sent yet.
     */
    static HttpURLConnection openConnection(final URL url, final AuthenticationMethod authMethod) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) SecureConnections.openConnection(url);
        if (authMethod == null) {
            return connection;
        }
        return AuthenticatedURLConnection.openConnection(connection, authMethod);
    }
}
