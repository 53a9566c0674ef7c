package com.amazon.ihm.richard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.amazon.ihm.LocalHttpsServer;
import com.amazon.ihm.fence.FenceClient;
import com.amazon.ihm.richard.concurrency.TaskScheduler;
import com.amazon.ihm.richard.util.FeatureHelper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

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

    private LocalHttpsServer server;
    private final AtomicInteger changes = new AtomicInteger();
    private Context context;
    private FenceClient fenceClient;
    private EventBus eventBus;

    @Before
    public void setUp() throws Exception {
        server = LocalHttpsServer.start("getFeatureFlags");
        // getFeatureFlags is an authenticated call: the sign-in stand-in holds an account.
        System.setProperty("standin.signin.preexisting", "true");

        context = RuntimeEnvironment.getApplication();
        eventBus = EventBus.builder().addIndex(new RichardEventBusIndex()).build();
        fenceClient = LocalHttpsServer.fenceClient(context, eventBus);
        eventBus.register(this);
    }

    @After
    public void tearDown() {
        server.stop();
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

        serveFlags("{\"FEATURE_MANAGER\":{\"minimumFeatureRefreshTimeMs\":\"60000\"},\"MERCH\":{\"enabled\":\"true\"}}");
        eventBus.post(new Events.SignInEvent());
        awaitChanges(1);
        assertEquals(1, server.calls().get());
        assertEquals(60000, FeatureHelper.getFeatureFlagMinimumRefreshTimeMs(featureManager));
        assertEquals("true", featureManager.getActiveFeatures().get("MERCH").get("enabled"));
        // Stored: a manager made later starts from the same flags.
        assertEquals(featureManager.getActiveFeatures(),
                new FeatureManager(context, fenceClient, new TaskScheduler(), new EventBus()).getActiveFeatures());

        // Within the minimum refresh time the flags at hand are kept.
        serveFlags("{\"MERCH\":{\"enabled\":\"false\"}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        eventBus.post(new Events.AuthenticatedForegroundEvent());
        eventBus.post(new Events.NetworkConnectedEvent());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.calls().get());
        assertEquals("true", featureManager.getActiveFeatures().get("MERCH").get("enabled"));

        // Once it has passed, they are fetched again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        eventBus.post(new Events.NetworkConnectedEvent());
        awaitChanges(2);
        assertEquals(2, server.calls().get());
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
        assertEquals(2, server.calls().get());
        assertTrue(new FeatureManager(context, fenceClient, new TaskScheduler(), new EventBus())
                .getActiveFeatures().isEmpty());
    }

    @Test
    public void aFetchThatReturnsNoFlagsAlsoClearsTheStoredOnes() throws Exception {
        FeatureManager featureManager = new FeatureManager(context, fenceClient, new TaskScheduler(), eventBus);
        serveFlags("{\"MERCH\":{\"enabled\":\"true\"}}");
        eventBus.post(new Events.SignInEvent());
        awaitChanges(1);

        serveFlags("{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FeatureHelper.MIN_FEATURE_FLAG_REFRESH_TIME_MS));
        eventBus.post(new Events.NetworkConnectedEvent());
        awaitChanges(2);

        assertTrue(featureManager.getActiveFeatures().isEmpty());
        assertTrue(new FeatureManager(context, fenceClient, new TaskScheduler(), new EventBus())
                .getActiveFeatures().isEmpty());
    }

    private void serveFlags(String flags) {
        server.answer(200, "{\"features\":" + flags + "}");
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
