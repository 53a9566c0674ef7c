/*
 * Checks whether a host's certificate is accepted by a given SSLSocketFactory by making a real
 * HTTPS request with it, and treats a completed response as trust. Failures are logged according
 * to their kind and reported as false.
 */
package com.amazon.ihm.tls;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostCertificateValidator {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(HostCertificateValidator.class);
    private final SSLSocketFactory sslSocketFactory;

    public HostCertificateValidator(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * With a null factory, no connection is made and the URL is reported as trusted.
     */
    public boolean isTrusted(URL url) {
        LOGGER.debug("Checking if '{}' is trusted", url);
        if (sslSocketFactory == null) {
            LOGGER.warn("Skipping cert check for '{}' since SSLSocketFactory is null", url);
            return true;
        }
        HttpsURLConnection httpsConnection = null;
        try {
            // The factory is set on this connection only; other connections keep their own.
            httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setSSLSocketFactory(sslSocketFactory);
            // Reading the response code forces the connection and the TLS handshake. The HTTP
            // status itself is ignored, so even a 404 counts as trusted.
            httpsConnection.getResponseCode();
            httpsConnection.disconnect();
            LOGGER.debug("Connected to '{}', confirms trust.", url);
            return true;
        } catch (IOException exception) {
            // Only a handshake failure is logged at info level, as a plain rejection; malformed
            // URLs and other I/O errors are logged as errors. All three cases return false.
            if (exception instanceof SSLHandshakeException) {
                LOGGER.info("Host '{}' failed trust validation due to SSL handshake", url, exception);
            } else if (exception instanceof MalformedURLException) {
                LOGGER.error("Failed to verify hostname trust due to malformed url '{}')", url, exception);
            } else {
                LOGGER.error("Failed to verify hostname '{}", url, exception);
            }
        } finally {
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
        return false;
    }
}
