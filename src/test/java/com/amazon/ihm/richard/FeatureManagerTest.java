package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.cloud9.android.knobs.Knobs;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.fence.FenceEndpointFactory;
import com.amazon.ihm.richard.authentication.AuthenticatedURLConnectionFactory;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.FeatureHelper;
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
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rule the flag-driven jobs rest on: FeatureManager fetches the flags again only when
 * FEATURE_MANAGER.minimumFeatureRefreshTimeMs has passed since its last fetch, and keeps what it
 * has before that; sign-out drops them. Runs against a local HTTPS server answering
 * getFeatureFlags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeatureManagerTest {

    private static final String TARGET = "com.amazon.ihmfence.coral.IhmFenceService.getFeatureFlags";

    private HttpsServer server;
    private final AtomicInteger fetches = new AtomicInteger();
    private final AtomicInteger changes = new AtomicInteger();
    private volatile String flags;
    private Context context;
    private FenceClient fenceClient;
    private EventBus eventBus;

    @Before
    public void setUp() throws Exception {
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
            if (TARGET.equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
                fetches.incrementAndGet();
            }
            byte[] bytes = ("{\"features\":" + flags + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        Bundle knobs = new Bundle();
        knobs.putString("app_endpoint", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
        Knobs.initialize(knobs);
        // getFeatureFlags is an authenticated call: the sign-in stand-in holds an account.
        System.setProperty("standin.signin.preexisting", "true");

        context = RuntimeEnvironment.getApplication();
        MetricsFactory metricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
        eventBus = EventBus.builder().addIndex(new RichardEventBusIndex()).build();
        fenceClient = new FenceClient(context, "test-device", AndroidUtils.getAppVersionMetric(context),
                new FenceEndpointFactory(), null, new AuthenticatedURLConnectionFactory(),
                new VisibleActivityListener(eventBus), new TLSSocketFactory.Builder(metricsFactory).build(),
                metricsFactory, 0L, 0.0);
        eventBus.register(this);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("standin.signin.preexisting");
    }

    @Subscribe
    public void onFeatureFlagsChanged(Events.FeatureFlagsChanged event) {
        changes.incrementAndGet();
    }

    @Test
    public void fetchesAgainOnlyAfterTheMinimumRefreshTime() throws Exception {
        FeatureManager featureManager = new FeatureManager(context, fenceClient, new TaskScheduler(), eventBus);
        assertTrue(featureManager.getActiveFeatures().isEmpty());

        flags = "{\"FEATURE_MANAGER\":{\"minimumFeatureRefreshTimeMs\":\"60000\"},\"MERCH\":{\"enabled\":\"true\"}}";
        eventBus.post(new Events.SignInEvent());
        awaitChanges(1);
        assertEquals(1, fetches.get());
        assertEquals(60000, FeatureHelper.getFeatureFlagMinimumRefreshTimeMs(featureManager));
        assertEquals("true", featureManager.getActiveFeatures().get("MERCH").get("enabled"));
        // Stored: a manager made later starts from the same flags.
        assertEquals(featureManager.getActiveFeatures(),
                new FeatureManager(context, fenceClient, new TaskScheduler(), new EventBus()).getActiveFeatures());

        // Within the minimum refresh time the flags at hand are kept.
        flags = "{\"MERCH\":{\"enabled\":\"false\"}}";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        eventBus.post(new Events.AuthenticatedForegroundEvent());
        eventBus.post(new Events.NetworkConnectedEvent());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fetches.get());
        assertEquals("true", featureManager.getActiveFeatures().get("MERCH").get("enabled"));

        // Once it has passed, they are fetched again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        eventBus.post(new Events.NetworkConnectedEvent());
        awaitChanges(2);
        assertEquals(2, fetches.get());
        assertEquals("false", featureManager.getActiveFeatures().get("MERCH").get("enabled"));
        // The new flags no longer set the refresh time, so its default applies.
        assertEquals(FeatureHelper.MIN_FEATURE_FLAG_REFRESH_TIME_MS,
                FeatureHelper.getFeatureFlagMinimumRefreshTimeMs(featureManager));

        // Sign-out drops the flags, and a network change while signed out fetches nothing.
        eventBus.post(new Events.SignOutEvent());
        assertEquals(3, changes.get());
        assertTrue(featureManager.getActiveFeatures().isEmpty());
        eventBus.post(new Events.NetworkConnectedEvent());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, fetches.get());
        assertTrue(new FeatureManager(context, fenceClient, new TaskScheduler(), new EventBus())
                .getActiveFeatures().isEmpty());
    }

    /**
     * The fetch runs on a worker thread and reports on the main looper, which the test drives.
     */
    private void awaitChanges(int expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (changes.get() < expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, changes.get());
    }
}
