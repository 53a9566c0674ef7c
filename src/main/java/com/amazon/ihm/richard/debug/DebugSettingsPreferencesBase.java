/*
 * Reads and writes debug settings in a private "DebugSettings" SharedPreferences file. Every key
 * except the master switch falls back to its value in DEFAULT_VALUES, and that default wins while
 * the master switch is off. Writes go through setValue, which checks the key's entry in
 * PRECONDITIONS; rejected values are reported with dCheck and not stored. setUpdateChannel also
 * posts an UpdateChannelChangedEvent on the EventBus.
 */
package com.amazon.ihm.richard.debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.ihm.fence.UpdateChannel;
import com.amazon.ihm.richard.Events;
import com.amazon.ihm.richard.RichardActivity;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugSettingsPreferencesBase {
    private final SharedPreferences sharedPreferences;
    private final EventBus eventBus;

    private static final Logger LOGGER = LoggerFactory.getLogger(DebugSettingsPreferencesBase.class);

    /**
     * Allowed update-channel names, built once from UpdateChannel.values() and used to check
     * writes to PREF_UPDATE_CHANNEL.
     */
    private static final Set<String> VALID_UPDATE_CHANNELS = ImmutableSet.copyOf(UpdateChannel.values());

    public DebugSettingsPreferencesBase(final Context context, final EventBus eventBus) {
        sharedPreferences = context.getSharedPreferences("DebugSettings", Context.MODE_PRIVATE);
        this.eventBus = eventBus;
    }

    public static final String PREF_DEBUG_SETTINGS_ENABLED = "DebugSettingsEnabled";
    public static final String PREF_UPDATE_CHANNEL = "UpdateChannel";
    public static final String PREF_CC_CHALLENGE_VETSET_BYPASS_ENABLED = "CreditCardChallengeVetSetBypass";
    public static final String PREF_CC_CHALLENGE_FORCED_ENABLED = "ForceCreditCardChallenge";

    /**
     * Both literal comparisons evaluate to false, so debug settings default to off and the update
     * channel defaults to "stable". Keys with no entry here, such as the forced challenge, default
     * to false in isEnabled and to null in getString.
     */
    private static final ImmutableMap<String, ?> DEFAULT_VALUES = ImmutableMap.<String, Object>builder()
            .put(PREF_DEBUG_SETTINGS_ENABLED, "canary".equals("prod"))
            .put(PREF_UPDATE_CHANNEL, "canary".equals("prod") ? "canary" : "stable")
            .put(PREF_CC_CHALLENGE_VETSET_BYPASS_ENABLED, false)
            .build();

    /**
     * Keys without an entry, such as the forced challenge, accept any value.
     */
    private static final ImmutableMap<String, Precondition> PRECONDITIONS = ImmutableMap.<String, Precondition>builder()
            .put(PREF_DEBUG_SETTINGS_ENABLED, new BooleanPrecondition())
            .put(PREF_UPDATE_CHANNEL, new StringPrecondition(VALID_UPDATE_CHANNELS))
            .put(PREF_CC_CHALLENGE_VETSET_BYPASS_ENABLED, new BooleanPrecondition())
            .build();

    public boolean isDebugSettingsEnabled() {
        return isEnabled(PREF_DEBUG_SETTINGS_ENABLED);
    }

    public void setDebugSettingsEnabled(final boolean isEnabled) {
        setValue(PREF_DEBUG_SETTINGS_ENABLED, isEnabled);
    }

    public String getUpdateChannel() {
        return getString(PREF_UPDATE_CHANNEL);
    }

    /**
     * When setting a new update channel a
     * {@link com.amazon.ihm.richard.Events.UpdateChannelChangedEvent} is fired.
     */
    public void setUpdateChannel(final String updateChannel) {
        setValue(PREF_UPDATE_CHANNEL, updateChannel);

        // Posted even when setValue rejected the channel, in which case the event carries a value
        // that was not stored.
        eventBus.post(new Events.UpdateChannelChangedEvent(updateChannel));
    }

    public void showDebugSettings(final RichardActivity richardActivity) {
        richardActivity.loadFragment(new DebugSettingsFragment());
    }

    void setValue(final String key, final boolean value) {
        Precondition precondition = PRECONDITIONS.get(key);

        // For the boolean overload, BooleanPrecondition always passes, so only a
        // StringPrecondition key can reject a boolean here.
        if (precondition == null || precondition.isValid(value)) {
            sharedPreferences.edit().putBoolean(key, value).apply();
        } else {
            AndroidUtils.dCheck(LOGGER, "Unknown {} : {}", key, value);
        }
    }

    void setValue(final String key, final String value) {
        Precondition precondition = PRECONDITIONS.get(key);

        if (precondition == null || precondition.isValid(value)) {
            sharedPreferences.edit().putString(key, value).apply();
        } else {
            AndroidUtils.dCheck(LOGGER, "Unknown {} : {}", key, value);
        }
    }

    /**
     * Intended for boolean keys; a key whose default is a String, such as PREF_UPDATE_CHANNEL,
     * fails the cast below.
     */
    public boolean isEnabled(final String key) {
        final Object defaultBooleanObj = DEFAULT_VALUES.get(key);
        final boolean defaultBoolean = defaultBooleanObj != null ? (boolean) defaultBooleanObj : false;

        // The master key is read directly; isDebugSettingsEnabled calls back into this method, so
        // without this check the call would never end. Example: master off and a stored
        // ForceCreditCardChallenge of true gives false, its default.
        if (PREF_DEBUG_SETTINGS_ENABLED.equals(key) || isDebugSettingsEnabled()) {
            return sharedPreferences.getBoolean(key, defaultBoolean);
        } else {
            return defaultBoolean;
        }
    }

    public String getString(final String key) {
        final Object defaultValue = DEFAULT_VALUES.get(key);
        final String defaultString = defaultValue != null ? (String) defaultValue : null;

        // Unlike isEnabled there is no exemption for any key, so every string setting reads its
        // default while the master switch is off.
        if (isDebugSettingsEnabled()) {
            return sharedPreferences.getString(key, defaultString);
        } else {
            return defaultString;
        }
    }

    /**
     * Validation applied to a value before setValue stores it for a given key.
     */
    private interface Precondition {
        boolean isValid(final Object object);
    }

    private static final class BooleanPrecondition implements Precondition {

        @Override
        public boolean isValid(Object object) {
            return object instanceof Boolean;
        }
    }

    private static final class StringPrecondition implements Precondition {
        private final Set<String> validValues;

        private StringPrecondition(Set<String> validValues) {
            this.validValues = validValues;
        }

        @Override
        public boolean isValid(Object object) {
            // Matches by equality against the allowed set, so case and spacing must match exactly.
            return object instanceof String && validValues.contains(object);
        }
    }
}
