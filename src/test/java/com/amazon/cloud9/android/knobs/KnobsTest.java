package com.amazon.cloud9.android.knobs;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KnobsTest {

    @Test
    public void overrideWinsOverTheDefaultAndTypedKnobsParseIt() {
        assertEquals("https://fence.example/", Knobs.get("app_endpoint", "https://fence.example/"));

        Bundle overrides = new Bundle();
        overrides.putString("app_endpoint", "https://localhost:8443/");
        overrides.putString("fence_delay", "250");
        Knobs.initialize(overrides);

        assertEquals("https://localhost:8443/", Knobs.get("app_endpoint", "https://fence.example/"));
        assertEquals(250L, Knobs.get("fence_delay", 0L));
        assertEquals(false, Knobs.get("enable_certificate_pinning", false));
    }
}
