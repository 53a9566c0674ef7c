package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.cloud9.android.knobs.Knobs;
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;

/**
 * Gives the base path of the weblab service: the authority (host and port) of the app_endpoint
 * knob followed by "/weblab". Every endpoint type and marketplace leads there.
 */
class BasePathProvider {

    /**
     * @throws IllegalArgumentException if endpoint is null
     * @throws IllegalStateException if the app_endpoint knob has no authority
     */
    String getBasePath(final String marketplaceId, final MobileWeblabServiceEndpoint endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("endpoint can't be null.");
        }
        // Read on each call, so a changed knob takes effect on the next request.
        final String appEndpoint = Knobs.get("app_endpoint", "https://fence.example/");
        final String authority = Uri.parse(appEndpoint).getEncodedAuthority();
        if (authority == null || authority.isEmpty()) {
            throw new IllegalStateException("app_endpoint has no host: " + appEndpoint);
        }
        return authority + "/weblab";
    }
}
