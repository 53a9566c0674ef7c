package com.amazon.ihm.richard.navigation;

import com.amazon.ihm.richard.debug.DebugSettingsPreferences;

/**
 * Closure that determines if a menu item should be visible on the navigation drawer based whether
 * the user prefs has a flag matching the preference.
 */
class NavigationDrawerItemUpdateChannelVisibility implements NavigationDrawerItem.Visibility {
    private final DebugSettingsPreferences debugSettingsPreferences;
    private final int updateChannelFlags;

    /**
     * Constructs a new instance of {@link NavigationDrawerItemUpdateChannelVisibility} for the given
     * update channel flags.
     *
     * @param debugSettingsPreferences The debug preferences that helps query the update channel for the current build.
     * @param updateChannelFlags A bitmask for each update channel that is allowed  to show the item
     *                           on the navigation drawer. This is a bitmask that can be matched with
     *                           other flags when querying the status.
     */
    NavigationDrawerItemUpdateChannelVisibility(DebugSettingsPreferences debugSettingsPreferences, int updateChannelFlags) {
        this.debugSettingsPreferences = debugSettingsPreferences;
        this.updateChannelFlags = updateChannelFlags;
    }

    @Override
    public boolean isVisible() {
        // Each channel name maps to one bit: dev 1, canary 2, stable 4. For example, flags 5 show
        // the item on dev and stable but not canary, since 2 & 5 is 0. An unknown channel maps to
        // 0 and hides the item.
        return (getFlag(debugSettingsPreferences.getUpdateChannel()) & updateChannelFlags) > 0;
    }

    private int getFlag(final String updateChannel) {
        // Switching on a null string throws NullPointerException.
        switch (updateChannel) {
            case "dev":
                return 1;
            case "canary":
                return 2;
            case "stable":
                return 4;
            default:
                return 0;
        }
    }
}
