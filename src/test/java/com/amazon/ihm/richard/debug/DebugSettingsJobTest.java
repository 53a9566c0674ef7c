package com.amazon.ihm.richard.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.amazon.ihm.richard.AppWalk;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Debug settings: this copy's DebugSettingsPreferences is the production variant, which reads
 * debug settings as off whatever is stored and ignores changes, so the settings screen never shows
 * its debug row and DebugSettingsFragment, MerchDebugSettingsFragment and WeblabDebugSettingsFragment
 * cannot be reached; no app preference turns them on.
 */
public class DebugSettingsJobTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void noPreferenceOfTheAppOpensTheDebugSettings() {
        app.getSharedPreferences("DebugSettings", Context.MODE_PRIVATE).edit()
                .putBoolean(DebugSettingsPreferencesBase.PREF_DEBUG_SETTINGS_ENABLED, true)
                .putString(DebugSettingsPreferencesBase.PREF_UPDATE_CHANNEL, "dev").commit();
        RichardActivity main = new AppWalk().openMain();
        main.loadFragment(new SettingsFragment());
        AppWalk.settle();
        View settings = main.getVisibleFragment().getView();
        for (int i = 0; i < 10; i++) {
            settings.findViewById(R.id.pref_version).performClick();
        }
        AppWalk.settle();
        assertEquals(View.GONE, settings.findViewById(R.id.debug_settings).getVisibility());

        // Even the hidden row's handler opens nothing, and the update channel stays stable.
        settings.findViewById(R.id.debug_settings).performClick();
        AppWalk.settle();
        assertEquals(SettingsFragment.class, main.getVisibleFragment().getClass());
        DebugSettingsPreferences preferences = RichardApplication.fromContext(app).getDebugSettingsPreferences();
        preferences.setDebugSettingsEnabled(true);
        preferences.setUpdateChannel("dev");
        assertFalse(preferences.isDebugSettingsEnabled());
        assertEquals("stable", preferences.getUpdateChannel());
    }
}
