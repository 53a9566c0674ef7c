/*
 * Prepares the default shared preferences once during splash and then reports completion
 * synchronously. It seeds pref_show_bag_offers if that key is absent. It also migrates a stored
 * version number up to 2, clearing the launcher badge count on the way. Seeding runs before the
 * version write because a first launch is detected by the version key being absent.
 */
package com.amazon.ihm.richard.splash;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedPreferenceInitializer implements Initializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SharedPreferenceInitializer.class);
    private final Activity activity;
    private final SharedPreferences sharedPreferences;

    public SharedPreferenceInitializer(Activity activity) {
        this.activity = activity;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public void initialize(InitializerCallback initializerCallback) {
        LOGGER.debug("Initializing shared preferences.");

        // This must run before the version key is written, or isFirstLaunch would never see the
        // key missing and new installs would get true.
        initializeShouldShowBagOffers();

        // A missing key reads as 0, so a fresh install (0) and an older stored version (for
        // example 1) both have the badge cleared and get 2 written; a stored 2 or higher leaves
        // everything as it is.
        int currentVersion = sharedPreferences.getInt("pref_current_version", 0);
        if (currentVersion < 2) {
            if (currentVersion < 2) {
                // Upgrading to version 2: clear badge count
                ShortcutBadger.removeCount(activity);
            }
            sharedPreferences.edit().putInt("pref_current_version", 2).apply();
        }

        LOGGER.debug("Shared preferences initialized.");
        initializerCallback.onComplete();
    }

    private void initializeShouldShowBagOffers() {
        final String preferenceName = "pref_show_bag_offers";
        // An existing value, including false, is kept, so seeding happens at most once per
        // install.
        if (sharedPreferences.contains(preferenceName)) {
            return;
        }
        // Bag offers start disabled on first launch
        boolean valueToSet = !isFirstLaunch();
        LOGGER.debug("Initializing {} with value {}.", preferenceName, valueToSet);
        sharedPreferences.edit().putBoolean(preferenceName, valueToSet).apply();
    }

    private boolean isFirstLaunch() {
        // True only until pref_current_version is first written. An upgrading install that already
        // has a version but no bag-offers key therefore gets true.
        return !sharedPreferences.contains("pref_current_version");
    }

    @Override
    public boolean isOneTime() {
        return true;
    }
}
