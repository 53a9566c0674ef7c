package com.amazon.ihm.richard.navigation;

import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.google.common.base.Preconditions;

/**
 * Visibility closure for menu items tied to a feature key. Such items are currently always
 * reported as not visible.
 */
class NavigationDrawerItemFeatureFlagVisibility implements NavigationDrawerItem.Visibility {
    private final FeatureManager featureManager;
    private final DebugSettingsPreferences debugSettingsPreferences;
    private final String featureFlag;

    /**
     * Constructs a new instance of {@link NavigationDrawerItemFeatureFlagVisibility} for the given
     * feature key.
     *
     * @param featureManager The feature manager that helps query the status of the given feature
     *                       flag.
     * @param debugSettingsPreferences Preferences to override feature flag status for debug purposes.
     * @param featureFlag    The feature key for which this decider should decide whether to show the
     *                       menu item or not.
     */
    NavigationDrawerItemFeatureFlagVisibility(FeatureManager featureManager, DebugSettingsPreferences debugSettingsPreferences, String featureFlag) {
        // The manager and preferences must be non-null. The feature key is stored without a check.
        this.featureManager = Preconditions.checkNotNull(featureManager);
        this.debugSettingsPreferences = Preconditions.checkNotNull(debugSettingsPreferences);
        this.featureFlag = featureFlag;
    }

    @Override
    public boolean isVisible() {
        // This returns false whatever the key is. An item with a feature key therefore stays
        // hidden unless another decider in the inflater's CompoundVisibility reports it visible.
        return false;
    }
}
