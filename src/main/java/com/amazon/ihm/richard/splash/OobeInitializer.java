package com.amazon.ihm.richard.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.ihm.richard.oobe.OobeActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determines whether the Out-Of-Box-Experience needs to be shown. If so, it
 * shows it. Completing the last page of the OOBE will complete this
 * initialization.
 */
public class OobeInitializer implements Initializer {

    /**
     * Stored completion is read under this exact key, so changing it makes every install show the
     * OOBE again.
     */
    public static final String PREFERENCE_OOBE_TUTORIAL_VIEWED = "OOBE.Tutorial.Viewed.V2";

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OobeInitializer.class);

    private final Activity activity;

    private final SharedPreferences sharedPreferences;

    public OobeInitializer(final Activity activity) {
        this.activity = activity;
        // This file is not among those LoginInitializer clears before sign-in, so the OOBE flag
        // survives a new sign-in.
        this.sharedPreferences = activity.getSharedPreferences(
                "pref_sign_out_persistent",
                Activity.MODE_PRIVATE);
    }

    @Override
    public void initialize(final InitializerCallback initializerCallback) {
        if (!isOobeComplete()) {
            LOGGER.debug("Showing OOBE");
            activity.startActivity(new Intent(activity, OobeActivity.class));
            // leave initialization incomplete so that we eventually reach the
            // completion of the OOBE
        } else {
            LOGGER.debug("OOBE already shown");
            initializerCallback.onComplete();
        }
    }

    private boolean isOobeComplete() {
        return this.sharedPreferences.getBoolean(PREFERENCE_OOBE_TUTORIAL_VIEWED, false);
    }

    @Override
    public boolean isOneTime() {
        // Once complete, this initializer is not meant to run again.
        return true;
    }
}
