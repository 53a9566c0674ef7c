package com.amazon.ihm.richard.screen;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.WindowManager;

import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.util.FeatureHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the screen.
 */
public class ScreenManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenManager.class);

    /**
     * Gets the current brightness level of the device from the system settings.
     *
     * @param activity
     *            activity whose content resolver is used to read the system settings
     * @return the system brightness value divided by 255
     * @throws Settings.SettingNotFoundException
     *             if the brightness setting is missing
     */
    public float getCurrentBrightness(final Activity activity) throws Settings.SettingNotFoundException {
        StricterMode.expectMainThread();
        final int brightnessSystemRange =
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        // The setting is stored on a 0–255 scale, and dividing by 255 maps it onto the window's
        // 0.0–1.0 scale. For example, 51 becomes 0.2.
        return brightnessSystemRange / 255f;
    }

    /**
     * Overrides the default brightness, set by the system settings for the
     * current window.
     *
     * @param floatBrightness
     *            float brightness in range [0.0, 1.0]
     */
    public void overrideBrightness(final Activity activity, final float floatBrightness) {
        StricterMode.expectMainThread();
        final WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = floatBrightness;
        // Changing the returned params has no effect until they are set back on the window.
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Resets screen brightness to the default
     */
    public void resetBrightness(final Activity activity) {
        StricterMode.expectMainThread();
        final WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // A negative value stops this window from overriding brightness, so the system setting
        // applies again.
        layoutParams.screenBrightness = -1;
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * Checks if the device has adaptive brightness enabled or not.
     *
     * @param contentResolver
     *            resolver used to read the system settings
     * @return <code>true</code> if the device has adaptive brightness
     *         <code>false</code> otherwise
     * @throws Settings.SettingNotFoundException
     *             if the brightness mode setting is missing
     */
    public boolean isAdaptiveBrightnessEnabled(final ContentResolver contentResolver)
            throws Settings.SettingNotFoundException {
        // Mode 1 is the automatic mode. Any other stored value counts as manual.
        return Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == 1;
    }

    /**
     * Receives a boolean that indicates if the screen should not let the device
     * sleep and keep it awake instead.
     *
     * @param keepScreenOn
     *            <code>true</code> for screen to keep the device awake, <code>false</code>
     *            for allowing the device to sleep.
     */
    public void keepScreenOn(final Activity activity, final boolean keepScreenOn) {
        StricterMode.expectMainThread();
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Checks the screen's brightness and determines if it is above some threshold. If it's not, set
     * it to a fixed value. The thresholds and values come from the feature manager.
     *
     * @param activity
     *            the activity currently visible
     */
    public void ensureMinimumScreenBrightness(final Activity activity, final MetricsFactory metricsFactory) {
        // The event is created before the try block so that the finally block records it on every
        // path, including when a setting is missing.
        MetricEvent metricEvent = metricsFactory.createMetricEvent("IhmRichard-prod", "Native");

        try {
            final RichardApplication richardApplication = RichardApplication.fromContext(activity);
            final FeatureManager featureManager = richardApplication.getFeatureManager();
            // With adaptive brightness on, no minimum is checked. The window is overridden only
            // when the feature flag allows it, and otherwise it is left alone.
            if (isAdaptiveBrightnessEnabled(activity.getContentResolver())) {
                metricEvent.addCounter("AdaptiveBrightness", 1);

                if (FeatureHelper.isKeyBrightnessEnabledForAdaptive(featureManager)) {
                    final float overrideAdaptiveBrightness = FeatureHelper.getAdaptiveKeyBrightness(featureManager);
                    LOGGER.debug("Adaptive brightness is on, setting brightness to {}", overrideAdaptiveBrightness);
                    overrideBrightness(activity, overrideAdaptiveBrightness);
                } else {
                    LOGGER.debug("Not updating bightness for adaptive as the feature flag is disabled.");
                }
            } else {
                // This can throw SettingNotFoundException. The catch below then leaves the window
                // unchanged.
                final float currentBrightness = getCurrentBrightness(activity);
                final float minimumBrightness = FeatureHelper.getMinimumKeyBrightness(featureManager);

                // The minimum from the feature manager is compared against the 0.0–1.0 value, not
                // the raw 0–255 setting.
                if (currentBrightness < minimumBrightness) {
                    float forceBrightness = FeatureHelper.getForcedKeyBrightness(featureManager);
                    LOGGER.debug("Current brightness is {} (< {}), setting brightness to {}", currentBrightness,
                            minimumBrightness, forceBrightness);
                    overrideBrightness(activity, forceBrightness);
                } else {
                    LOGGER.debug("Current brightness {} is above minimum brightness {}, not changing.",
                            currentBrightness, minimumBrightness);
                }

                // This counter is reached only when the brightness was read. If reading fails, the
                // event is recorded without any AdaptiveBrightness counter.
                metricEvent.addCounter("AdaptiveBrightness", 0);
            }
        } catch (final Settings.SettingNotFoundException e) {
            // Either the mode or the brightness setting was missing, and the window keeps its
            // current brightness.
            LOGGER.warn("Could not determine current brightness. Not changing", e);
        } finally {
            metricsFactory.record(metricEvent);
        }
    }
}
