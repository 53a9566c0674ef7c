/*
 * Narrows a TLS socket's enabled protocols to those it supports from a fixed list. A plain socket
 * is left as it is, and a platform that supports none of the list keeps its own protocols, with a
 * warning.
 */
package com.amazon.identity.auth.device;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Configures the sockets the library connects through: a TLS socket speaks only TLS 1.2 and
 * newer, as far as the platform supports them.
 */
final class SocketHelper {
    private static final String TAG = "SocketHelper";
    private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");

    private SocketHelper() {
    }

    static void configureSocket(final Socket socket) {
        if (!(socket instanceof SSLSocket)) {
            return;
        }
        final SSLSocket sslSocket = (SSLSocket) socket;
        final List<String> enabled = new ArrayList<String>();
        // The platform's order is kept, not the list's; for example, supported [TLSv1, TLSv1.1,
        // TLSv1.2] leaves only [TLSv1.2] enabled.
        for (final String protocol : sslSocket.getSupportedProtocols()) {
            if (PROTOCOLS.contains(protocol)) {
                enabled.add(protocol);
            }
        }
        // Returning here means the enabled protocols are never set to an empty array.
        if (enabled.isEmpty()) {
            Logger2.warn(TAG, "No TLS 1.2 or newer on this platform; keeping %s",
                    Arrays.toString(sslSocket.getEnabledProtocols()));
            return;
        }
        sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
    }
}
