/*
 * Keeps the base preference behaviour, but the master debug switch always reads false and the
 * master and update-channel setters do nothing. Base methods that call isDebugSettingsEnabled,
 * such as getString and isEnabled for non-master keys, therefore return their default values. The
 * update channel is fixed at "stable", and showDebugSettings opens no screen.
 */
package com.amazon.ihm.richard.debug;

import android.content.Context;

import com.amazon.ihm.richard.RichardActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Variant of {@link DebugSettingsPreferencesBase} that keeps debug settings disabled and ignores changes.
 */
public class DebugSettingsPreferences
    extends DebugSettingsPreferencesBase {

    public DebugSettingsPreferences(final Context context, final EventBus eventBus) {
        super(context, eventBus);
    }

    @Override
    public void setDebugSettingsEnabled(boolean enabled) {
        // No-op
    }

    @Override
    public boolean isDebugSettingsEnabled() {
        return false;
    }

    @Override
    public void showDebugSettings(RichardActivity activity) {
        // No-op
    }

    @Override
    public String getUpdateChannel() {
        return "stable";
    }

    /**
     * Overridden without calling super, so no UpdateChannelChangedEvent is posted either.
     */
    @Override
    public void setUpdateChannel(String channel) {
        // No-op
    }
}
