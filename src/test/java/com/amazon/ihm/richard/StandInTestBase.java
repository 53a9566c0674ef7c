package com.amazon.ihm.richard;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import com.amazon.cloud9.android.knobs.Knobs;
import com.google.firebase.FirebaseApp;

import java.util.Map;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import standin.device.AndroidKeyStoreProvider;

/**
 * Base of the tests that run the app against the stand-in server: a server for each test (one started
 * before the test class stops answering once Robolectric sets up the test), the app's endpoint knob
 * pointed at it, the sign-in stand-in's settings cleared, and, as in a new process on a new device, the
 * splash checks not yet done, the device key store empty and no job scheduler kept from an earlier test;
 * after each test the app's Joda-Time clock is the system's again. The endpoint is 127.0.0.1, which the
 * server's certificate names as an IP address: the app's pinning trust manager pins only a host named by
 * DNS, so the certificate is checked against the trust store that surefire names, and pinning stays as
 * the code has it.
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
        // JobIntentService keeps, per service, the job scheduler of the first context it met.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        for (String name : new String[] {"account", "preexisting", "error", "firstname"}) {
            System.clearProperty("standin.signin." + name);
        }
        Bundle knobs = new Bundle();
        knobs.putString("app_endpoint", endpoint());
        Knobs.initialize(knobs);
    }

    @After
    public void endTheTest() {
        DateTimeUtils.setCurrentMillisSystem();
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

    /** The tutorial seen, as after an earlier start, so the splash screen goes on to sign-in. */
    protected static void skipTutorial() {
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_sign_out_persistent", 0).edit()
                .putBoolean("OOBE.Tutorial.Viewed.V2", true).apply();
    }

    /** A browser on the device, for web links (http and https); no store app. */
    protected static void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = browser.getPackageName();
        activity.name = browser.getClassName();
        activity.exported = true;
        packageManager.addOrUpdateActivity(activity);
        for (String scheme : new String[] {"http", "https"}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            packageManager.addIntentFilterForActivity(browser, filter);
        }
    }
}
