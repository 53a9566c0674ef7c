package com.amazon.identity.auth.device;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS settings of the library's HTTPS connections: the platform's socket factory, with every
 * socket configured by SocketHelper.
 */
final class SslConfig {
    static final SSLSocketFactory sslSocketFactory =
            new DelegatingSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());

    private SslConfig() {
    }
}
