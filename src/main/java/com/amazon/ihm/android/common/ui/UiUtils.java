package com.amazon.ihm.android.common.ui;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window helpers shared by the app's activities.
 */
public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Hides the title or action bar and the status bar, so the activity fills the screen. The
     * window features are fixed once content is set, so call this before super.onCreate and
     * setContentView.
     *
     * @param activity the activity whose window is changed
     */
    public static void hideSystemChrome(final Activity activity) {
        if (activity instanceof AppCompatActivity) {
            // AppCompat draws its own action bar, which only its delegate can leave out.
            ((AppCompatActivity) activity).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
