package com.amazon.ihm.richard.authentication;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Factory to create {@link AuthenticatedURLConnection} instances for making
 * authenticated (derived from an unauthenticated {@link HttpsURLConnection} and an
 * {@link AuthenticationMethodFactory}) HTTPS calls.
 */
public class AuthenticatedURLConnectionFactory {

    /**
     * Returns an {@link AuthenticatedURLConnection}, which duck-types as an {@link HttpsURLConnection}.
     * This is a thin wrapper around {@link AuthenticatedURLConnection#openConnection} using OAuth.
     */
    public HttpsURLConnection getAuthenticatedConnection(HttpsURLConnection httpsURLConnection,
                                                         AuthenticationMethodFactory authenticationMethodFactory)
            throws IOException {
        // Always asks the factory for an OAuth method. The cast assumes the wrapper returned for
        // an HTTPS connection is itself an HttpsURLConnection, as the class comment states.
        return (HttpsURLConnection) AuthenticatedURLConnection.openConnection(
                httpsURLConnection,
                authenticationMethodFactory.newAuthenticationMethod(AuthenticationType.OAuth));
    }
}
