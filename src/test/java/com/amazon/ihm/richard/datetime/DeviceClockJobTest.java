package com.amazon.ihm.richard.datetime;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.StandInTestBase;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Device clock: on sign-in DeviceClockManager asks getServerTimestampV2 and keeps the server's
 * offset from the device clock; the estimated server time adds it, and an offset that moves by more
 * than 30 s asks for a new key.
 */
public class DeviceClockJobTest extends StandInTestBase {
    private static final long TOLERANCE_MS = TimeUnit.SECONDS.toMillis(5);

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger keyRefreshes = new AtomicInteger();

    @Subscribe
    public void onForceKeyRefresh(Events.ForceKeyRefreshEvent event) {
        keyRefreshes.incrementAndGet();
    }

    @Test
    public void theServerClockOffsetIsKeptFromSignInAndALargeChangeRefreshesTheKey() throws Exception {
        RichardApplication application = RichardApplication.fromContext(app);
        DeviceClockManager clock = application.getDeviceClockManager();
        application.getEventBus().register(this);
        server.set("/clockOffsetMs", String.valueOf(TimeUnit.MINUTES.toMillis(5)));
        // Signed out, no offset is fetched: the estimate is the device's time.
        assertEquals(DateTime.now().getMillis(), clock.getEstimatedServerTime().getMillis(), TOLERANCE_MS);

        AppWalk.signIn();
        AppWalk.settleUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("ClockOffset"), 100);
        assertEquals(DateTime.now().plusMinutes(5).getMillis(), clock.getEstimatedServerTime().getMillis(), TOLERANCE_MS);
        assertEquals(0, keyRefreshes.get());

        server.set("/clockOffsetMs", String.valueOf(TimeUnit.SECONDS.toMillis(20)));
        clock.updateEstimatedServerTime();
        assertEquals(DateTime.now().plusSeconds(20).getMillis(), clock.getEstimatedServerTime().getMillis(), TOLERANCE_MS);
        assertEquals(1, keyRefreshes.get());
        server.set("/clockOffsetMs", String.valueOf(TimeUnit.SECONDS.toMillis(30)));
        clock.updateEstimatedServerTime();
        assertEquals(1, keyRefreshes.get());
    }
}
