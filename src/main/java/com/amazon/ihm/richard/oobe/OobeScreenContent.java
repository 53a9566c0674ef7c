/*
 * Immutable holder for one tutorial screen: a caption id, a video start delay in milliseconds, a
 * raw video id, an identifier string and two drawable ids, all set once in the constructor and
 * read through getters. The constructor takes the video resource and identifier before the two
 * image ids, which differs from the field order, so positional arguments must follow the parameter
 * list.
 */
package com.amazon.ihm.richard.oobe;

import android.net.Uri;

public class OobeScreenContent {
    private final int captionRes;
    private final int videoStartDelayMs;
    private final int initialImageResource;
    private final int videoResource;
    private final int actionImageResource;
    private final String videoIdentifier;

    public OobeScreenContent(int captionRes, int videoStartDelayMs, int videoResource, String videoIdentifier,
                             int initialImageResource, int actionImageResource) {
        this.captionRes = captionRes;
        this.videoStartDelayMs = videoStartDelayMs;

        this.videoResource = videoResource;
        this.videoIdentifier = videoIdentifier;
        this.initialImageResource = initialImageResource;
        this.actionImageResource = actionImageResource;
    }

    public int getCaptionRes() {
        return captionRes;
    }

    public int getVideoStartDelayMs() {
        return videoStartDelayMs;
    }

    public int getInitialImageResource() {
        return initialImageResource;
    }

    public int getActionImageResource() {
        return actionImageResource;
    }

    /**
     * Turns the raw resource id into an android.resource URI by appending the id in decimal after
     * the app's package path, so a video player can open it by URI rather than by id.
     */
    public Uri getVideoUri() {
        return Uri.parse("android.resource://com.amazon.ihm.richard/" + videoResource);
    }

    public String getVideoIdentifier() {
        return videoIdentifier;
    }
}
