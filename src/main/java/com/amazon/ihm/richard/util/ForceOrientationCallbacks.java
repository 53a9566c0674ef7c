package com.amazon.ihm.richard.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.amazon.ihm.android.common.DefaultActivityLifecycleCallbacks;

/**
 * Lifecycle callbacks that lock every newly created Activity to portrait orientation.
 */
public class ForceOrientationCallbacks extends DefaultActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Runs in onActivityCreated, so every activity created after registration is locked to
        // portrait, overriding its own setting.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
