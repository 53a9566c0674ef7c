package com.amazon.ihm.fence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.cloud9.android.knobs.Knobs;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Error paths of every Fence call, through FenceClient against a local HTTPS server: the error's
 * __type picks the exception, and only RetryableException is tried again, 3 attempts in all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FenceClientErrorsTest {

    private static final String TARGET = "com.amazon.ihmfence.coral.IhmFenceService.checkAppVersionV2";

    private HttpsServer server;
    private final AtomicInteger attempts = new AtomicInteger();
    private volatile int status;
    private volatile String body;
    private FenceClient fenceClient;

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
                attempts.incrementAndGet();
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

        // Built as RichardApplication.initializeFenceClient builds it.
        Context context = RuntimeEnvironment.getApplication();
        MetricsFactory metricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
        fenceClient = new FenceClient(context, "test-device", AndroidUtils.getAppVersionMetric(context),
                new FenceEndpointFactory(), null, new AuthenticatedURLConnectionFactory(),
                new VisibleActivityListener(new EventBus()), new TLSSocketFactory.Builder(metricsFactory).build(),
                metricsFactory, 0L, 0.0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void aSuccessfulAnswerIsParsed() {
        status = 200;
        body = "{\"result\":\"UP_TO_DATE\"}";

        CheckAppVersionOutput output = fenceClient.newCheckAppVersionV2Call().call(new CheckAppVersionInput("stable"));

        assertEquals("UP_TO_DATE", output.getAppVersionCheckResult());
        assertEquals(1, attempts.get());
    }

    @Test
    public void errorTypeMapsToItsExceptionAndOnlyRetryableIsRetried() {
        Object[][] cases = {
            {"com.amazon.ihmfence.coral#RetryableException", RetryableException.class, 3},
            {"com.amazon.ihmfence.coral#NonRetryableException", NonRetryableException.class, 1},
            {"com.amazon.ihmfence.coral#RiskAssessmentFailedException", RiskAssessmentFailedException.class, 1},
            {"com.amazon.ihmfence.coral#ReauthenticationRequiredException",
                    ReauthenticationRequiredException.class, 1},
            {"com.amazon.ihmfence.coral#InvalidReceiptEditException", InvalidReceiptEditException.class, 1},
            {"com.amazon.ihmfence.coral#PhoneNumberValidationException", PhoneNumberValidationException.class, 1},
            {"com.amazon.ihmfence.coral#NoValidTripException", NoValidTripException.class, 1},
            {"com.amazon.ihmfence.coral#BagsPurchaseNotSupportedException",
                    BagsPurchaseNotSupportedException.class, 1},
            {"com.amazon.ihmfence.coral#BlockedForAbuseException", BlockedForAbuseException.class, 1},
            {"com.amazon.ihmfence.coral#NoSuchException", NonRetryableException.class, 1},
        };
        for (Object[] c : cases) {
            attempts.set(0);
            status = 400;
            body = "{\"__type\":\"" + c[0] + "\",\"message\":\"boom\"}";
            long start = System.currentTimeMillis();
            try {
                fenceClient.newCheckAppVersionV2Call().call(new CheckAppVersionInput("stable"));
                fail(c[0] + " did not throw");
            } catch (RuntimeException e) {
                assertEquals(c[0].toString(), c[1], e.getClass());
            }
            assertEquals(c[0] + " attempts", c[2], attempts.get());
            assertTrue(c[0] + " took too long", System.currentTimeMillis() - start < 10000);
        }
    }
}
