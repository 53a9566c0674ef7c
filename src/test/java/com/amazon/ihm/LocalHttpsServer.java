package com.amazon.ihm;

import android.content.Context;
import android.os.Bundle;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.cloud9.android.knobs.Knobs;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.FenceEndpointFactory;
import com.amazon.ihm.richard.authentication.AuthenticatedURLConnectionFactory;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.VisibleActivityListener;
import com.amazon.ihm.tls.TLSSocketFactory;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;

/**
 * A local HTTPS server for the tests that set the Fence answer themselves instead of running the stand-in
 * server: every call gets the one answer the test set, and the calls of one operation are counted. It
 * uses the stand-in server's certificate, and the app's endpoint knob points at it.
 */
public final class LocalHttpsServer {
    private final HttpsServer server;
    private final AtomicInteger calls = new AtomicInteger();
    private volatile int status = 200;
    private volatile String body = "{}";

    /** Starts a server on 127.0.0.1 that counts the calls of that operation (e.g. "getFeatureFlags"). */
    public static LocalHttpsServer start(String operation) throws Exception {
        return new LocalHttpsServer("com.amazon.ihmfence.coral.IhmFenceService." + operation);
    }

    private LocalHttpsServer(String target) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (target.equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
                calls.incrementAndGet();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        Bundle knobs = new Bundle();
        knobs.putString("app_endpoint", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
        Knobs.initialize(knobs);
    }

    /** The answer to every call from now on. */
    public void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /** The calls of the operation so far. */
    public AtomicInteger calls() {
        return calls;
    }

    public void stop() {
        server.stop(0);
    }

    /** A Fence client built as RichardApplication.initializeFenceClient builds it, on that event bus. */
    public static FenceClient fenceClient(Context context, EventBus eventBus) {
        MetricsFactory metricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
        return new FenceClient(context, "test-device", AndroidUtils.getAppVersionMetric(context),
                new FenceEndpointFactory(), null, new AuthenticatedURLConnectionFactory(),
                new VisibleActivityListener(eventBus), new TLSSocketFactory.Builder(metricsFactory).build(),
                metricsFactory, 0L, 0.0);
    }
}
