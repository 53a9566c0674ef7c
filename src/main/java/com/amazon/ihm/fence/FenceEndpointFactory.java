package com.amazon.ihm.fence;

import com.amazon.cloud9.android.knobs.Knobs;
import com.amazon.ihm.richard.BuildConfig;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Names the URL every Fence operation is posted to: the app_endpoint knob, or BuildConfig.FENCE_ROOT
 * when the knob is not set.
 */
public class FenceEndpointFactory {

    /**
     * The knob is read on every call, so a knob changed after start-up applies to the next request.
     */
    public URL getEndpoint() throws MalformedURLException {
        return new URL(Knobs.get("app_endpoint", BuildConfig.FENCE_ROOT));
    }
}
