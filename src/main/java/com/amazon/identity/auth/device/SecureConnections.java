package com.amazon.identity.auth.device;

import com.amazon.identity.auth.device.env.EnvironmentUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class SecureConnections {

	/**
	 * Opens an HTTP or HTTPS URL connection.  HTTPS connections get the
	 * configured SSL socket factory and a strict hostname verifier.
	 *
	 * @param anUrl
	 *            URL to open connection to
	 * @return URLConnection object
	 * @throws IOException
	 *             if error occurs
	 */
	public static URLConnection openConnection(final URL anUrl) throws IOException
	{
		// Null is rejected with an unchecked exception, not the declared IOException.
		if (anUrl == null)
		{
			throw new IllegalArgumentException("Null url is not allowed");
		}
		final URLConnection connection = anUrl.openConnection();
		// URL.openConnection only builds the connection object and sends nothing yet. The
		// environment check runs before it is configured or returned, so anything it throws
		// reaches the caller.
		EnvironmentUtils.verifyEnvironment();
		// Plain HTTP connections come back unchanged. Only HTTPS gets the factory and hostname
		// verifier.
		if (connection instanceof HttpsURLConnection)
		{
			final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			httpsConnection.setSSLSocketFactory(SslConfig.sslSocketFactory);
			httpsConnection.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		}
		return connection;
	}

}
