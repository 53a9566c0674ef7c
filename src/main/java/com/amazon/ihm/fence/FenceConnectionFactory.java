package com.amazon.ihm.fence;

import android.content.Context;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.ihm.richard.authentication.AuthenticatedURLConnectionFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens one HTTPS connection to the Fence endpoint per attempt. Connections that require
 * authentication are wrapped by the sign-in library, which adds the signed-in account's OAuth
 * token to the request.
 */
class FenceConnectionFactory {

    private final FenceEndpointFactory fenceEndpointFactory;
    private final SSLSocketFactory sslSocketFactory;
    private final Context context;
    private final AuthenticatedURLConnectionFactory authenticatedURLConnectionFactory;

    FenceConnectionFactory(final FenceEndpointFactory fenceEndpointFactory, final SSLSocketFactory sslSocketFactory,
            final Context context) {
        this.fenceEndpointFactory = fenceEndpointFactory;
        this.sslSocketFactory = sslSocketFactory;
        // Keeps the application context, so an Activity passed in is not retained.
        this.context = context.getApplicationContext();
        this.authenticatedURLConnectionFactory = new AuthenticatedURLConnectionFactory();
    }

    /**
     * The connection is opened but not connected; the caller sets the method, headers and body.
     * With no account signed in, the authenticated connection throws NoCredentialsException once
     * it needs the token.
     *
     * @throws IOException if the endpoint is not an HTTPS URL or the connection cannot be opened.
     */
    HttpsURLConnection getConnection(final boolean requiresAuthentication, final MetricEvent metricEvent)
            throws IOException {
        final URL endpoint = fenceEndpointFactory.getEndpoint();
        final URLConnection urlConnection = endpoint.openConnection();
        if (!(urlConnection instanceof HttpsURLConnection)) {
            throw new IOException("Fence endpoint is not an HTTPS URL: " + endpoint);
        }
        final HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
        // The app's TLS socket factory, which decides which server certificates are trusted.
        if (sslSocketFactory != null) {
            connection.setSSLSocketFactory(sslSocketFactory);
        }
        if (!requiresAuthentication) {
            return connection;
        }
        final String accountId = new MAPAccountManager(context).getAccount();
        return authenticatedURLConnectionFactory.getAuthenticatedConnection(connection,
                new AuthenticationMethodFactory(context, accountId));
    }
}
