package com.amazon.ihm.richard;

import android.os.Bundle;

import com.amazon.cloud9.android.knobs.Knobs;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.device.AndroidKeyStoreProvider;

/**
 * Base of the tests that run the app against the stand-in server: a server for each test (one started
 * before the test class stops answering once Robolectric sets up the test), the app's endpoint knob
 * pointed at it, the sign-in stand-in's settings cleared, and, as in a new process on a new device, the
 * splash checks not yet done and the device key store empty. The endpoint is 127.0.0.1, which the server's certificate names as an IP
 * address: the app's pinning trust manager pins only a host named by DNS, so the certificate is checked
 * against the trust store that surefire names, and pinning stays as the code has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    protected static StandInServer server;
    /**
     * The app keeps its endpoint in static fields read once (WebViewFragmentBase, RichardTrustManager), so
     * every test's server takes the port the first one got.
     */
    private static int port;

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        server = StandInServer.start(port, queuePort());
        port = server.port();
        AndroidKeyStoreProvider.install();
        SplashActivity.setInitialized(false);
        for (String name : new String[] {"account", "preexisting", "error", "firstname"}) {
            System.clearProperty("standin.signin." + name);
        }
        Bundle knobs = new Bundle();
        knobs.putString("app_endpoint", endpoint());
        Knobs.initialize(knobs);
    }

    @After
    public void stopServerAndClearFirebase() {
        AppWalk.closeAll();
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /** The port of the live-events queue the server also serves, or -1 for none (443: see LiveEventsJobTest). */
    protected int queuePort() {
        return -1;
    }

    protected static String endpoint() {
        return "https://127.0.0.1:" + server.port() + "/";
    }
}
