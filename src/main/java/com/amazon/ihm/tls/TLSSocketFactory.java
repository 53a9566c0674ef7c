/*
 * Builds the SSLSocketFactory used for TLS connections and, on API level 19 and below, wraps it so
 * the sockets it creates have TLS 1.2 and 1.1 enabled. Builder.build() first picks a base factory:
 * the platform's default SSLCertificateSocketFactory for a beta flavor with pinning turned off,
 * otherwise an SSLContext whose trust managers come from the default X509 trust store wrapped in a
 * RichardTrustManager. It returns the wrapper only when the build version is 19 or lower. Each
 * wrapper createSocket call delegates to the base factory and passes the socket through
 * enableTLSOnSocket, which checks protocol support once per wrapper, caches the answer in a shared
 * field and records a metric for each SSL socket.
 */
package com.amazon.ihm.tls;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.cloud9.android.knobs.Knobs;
import com.amazon.ihm.richard.metrics.MetricsHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class wraps an SSLSocketFactory and enables TLS 1.1 and 1.2 on the sockets it creates.
 * The Builder uses this wrapper only for API 19 and below and otherwise returns the underlying factory.
 */
public final class TLSSocketFactory extends SSLSocketFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(TLSSocketFactory.class);

    /**
     * Base factory that does the real socket creation and supplies the cipher suite lists; the
     * wrapper only changes the enabled protocols on what it returns.
     */
    private SSLSocketFactory internalSSLSocketFactory;
    private MetricsFactory metricsFactory;
    /**
     * Null means not checked yet; it is set from the first SSLSocket seen and reused for every
     * later socket from this wrapper, so the support check runs once.
     */
    private Boolean supportsPastTLSOneZero;

    private TLSSocketFactory() { }

    private TLSSocketFactory(final SSLSocketFactory internalSSLSocketFactory, final MetricsFactory metricsFactory) {
        this.internalSSLSocketFactory = internalSSLSocketFactory;
        this.metricsFactory = metricsFactory;
    }

    /**
     * Holds the inputs to build(); each has a default, so a Builder created with only a
     * MetricsFactory already describes a prod build on the running device's API level.
     */
    public static class Builder {
        private final MetricsFactory metricsFactory;
        private String buildFlavor = "prod";
        /**
         * Defaults to the running device's SDK level, which decides in build() whether the TLS
         * wrapper is returned.
         */
        private int buildVersion = Build.VERSION.SDK_INT;
        /**
         * Read once, when the Builder is constructed, from the enable_certificate_pinning knob
         * with false passed as the fallback; it only matters when the flavor is beta.
         */
        private Boolean certPinningEnabled = Knobs.get("enable_certificate_pinning", false);

        public Builder(final MetricsFactory metricsFactory) {
            this.metricsFactory = metricsFactory;
        }

        @SuppressWarnings("UnusedReturnValue")
        public Builder withBuildFlavor(final String buildFlavor) {
            this.buildFlavor = buildFlavor;
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public Builder withCertPinningEnabled(final Boolean certPinningEnabled) {
            this.certPinningEnabled = certPinningEnabled;
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public Builder withBuildVersion(final int buildVersion) {
            this.buildVersion = buildVersion;
            return this;
        }

        public SSLSocketFactory build() {
            final SSLSocketFactory sslSocketFactory;
            // Only the exact flavor "beta" with the pinning flag false takes this branch; "prod",
            // any other flavor, or beta with the flag true all go to the trust manager branch.
            if ("beta".equals(buildFlavor) && ! certPinningEnabled) {
                LOGGER.debug("Disabling certificate pinning");
                // A handshake timeout of 0 and a null session cache are passed to the Android
                // default factory.
                sslSocketFactory = SSLCertificateSocketFactory.getDefault(0, null);
            } else {
                try {
                    LOGGER.debug("Enabling certificate pinning and certificate validation");
                    // Use CertificatePinning FOR prod and beta apks
                    final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                    // Using null here initialises the TMF with the default trust store.
                    trustManagerFactory.init((KeyStore) null);
                    // Add the pinning trust manager to the chain
                    final TrustManager[] trustManagers = {new RichardTrustManager(trustManagerFactory.getTrustManagers(), metricsFactory)};
                    // Get a new SSLContext
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Initialise it using our trust managers
                    sslContext.init(null, trustManagers, null);
                    // Sockets from this factory carry the trust managers given to the context
                    // above.
                    sslSocketFactory = sslContext.getSocketFactory();
                } catch (final NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                    // Wraps the checked setup exceptions so build() declares none; a missing X509
                    // or TLS algorithm therefore fails at build time rather than at connect time.
                    throw new RuntimeException(e);
                }
            }
            // For example, buildVersion 19 returns a TLSSocketFactory around the base factory,
            // while 21 returns the base factory itself with its default protocols.
            return buildVersion <= 19 ? new TLSSocketFactory(sslSocketFactory, metricsFactory) : sslSocketFactory;
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites are passed straight through from the base factory; the wrapper only
        // changes protocols, not ciphers.
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // This and every other createSocket overload delegate to the base factory with the same
        // arguments and then run the result through enableTLSOnSocket.
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose is forwarded unchanged, so
        // closing the returned socket closes the underlying one only when it is true.
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLSOnSocket(final Socket socket) {
        // By default we prefer TLS 1.2 always.
        if (socket != null && (socket instanceof SSLSocket)) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            // This leaves TLS 1.0 and older disabled, so a server that offers only those fails the
            // handshake. Per SSLSocket, the call throws IllegalArgumentException if a listed
            // protocol is unsupported.
            // Verify if the platform supports enabling TLS post TLS 1.0
            if (supportsPastTLSOneZero == null) {
                // The first SSLSocket's supported protocols stand for every later socket from this
                // wrapper.
                supportsPastTLSOneZero = hasTLS11Or12Support(sslSocket);
            }
            if (supportsPastTLSOneZero) {
                sslSocket.setEnabledProtocols(new String[] {"TLSv1.2", "TLSv1.1"});
            }
            // Counter value is 1.0 when TLS 1.1 or 1.2 is supported and 0.0 otherwise, recorded
            // once for each SSL socket created, not once per wrapper.
            MetricsHelper.recordCounter(metricsFactory, TLSSocketFactory.class.getSimpleName(),
                    "TLSSupports11Or12", supportsPastTLSOneZero ? 1.0 : 0.0);
        }
        // Null and non-SSL sockets come back unchanged, with no protocol change and no metric.
        return socket;
    }

    private boolean hasTLS11Or12Support(final SSLSocket sslSocket) {
        // Linear scan that stops at the first TLSv1.1 or TLSv1.2 match; an empty supported list
        // yields false.
        final String[] protocols = sslSocket.getSupportedProtocols();
        boolean isSupported = false;
        for (final String protocol : protocols) {
            if (protocol.equals("TLSv1.1") || protocol.equals("TLSv1.2")) {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }

}
