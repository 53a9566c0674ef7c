package com.amazon.ihm.richard.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods that look up feature flag values and overrides, falling back to
 * defaults when a value is missing or invalid.
 */
public final class FeatureHelper {
    /**
     * The minimum permissible time between feature flag refreshes.
     */
    public static final int MIN_FEATURE_FLAG_REFRESH_TIME_MS = (int) TimeUnit.SECONDS.toMillis(30);
    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureHelper.class);
    /**
     * The maximum permissible time for old menu client content before we are required to throw
     * it away.
     */
    private static final int MENU_CACHE_LIFETIME_MS = (int) TimeUnit.DAYS.toMillis(2);

    public static boolean isKeyBrightnessEnabled(final Context context) {
        // Resolves the FeatureManager from the application that owns the given context.
        return isKeyBrightnessEnabled(RichardApplication.fromContext(context).getFeatureManager());
    }

    public static boolean isKeyBrightnessEnabled(final FeatureManager fm) {
        return extractBooleanFeatureValue(fm, "KEY_BRIGHTNESS", "enabled", true);
    }

    public static float getMinimumKeyBrightness(final FeatureManager fm) {
        // The flag holds a whole percentage, and float division turns the default 75 into 0.75f.
        return extractIntegerFeatureValue(fm, "KEY_BRIGHTNESS", "minimum", 75) / 100f;
    }

    public static float getForcedKeyBrightness(final FeatureManager fm) {
        // Same percent scale: a flag value of 40 gives 0.4f.
        return extractIntegerFeatureValue(fm, "KEY_BRIGHTNESS", "force_to", 75) / 100f;
    }

    public static boolean isKeyBrightnessEnabledForAdaptive(final FeatureManager fm) {
        return extractBooleanFeatureValue(fm, "KEY_BRIGHTNESS", "adaptive_enabled", true);
    }

    public static float getAdaptiveKeyBrightness(final FeatureManager fm) {
        // The default of 100 becomes 1.0f.
        return extractIntegerFeatureValue(fm, "KEY_BRIGHTNESS", "adaptive_force_to", 100) / 100f;
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return the minimum permissible time between feature flag refreshes.
     */
    public static int getFeatureFlagMinimumRefreshTimeMs(final FeatureManager fm) {
        // Default is 30 000 ms.
        return extractIntegerFeatureValue(fm, "FEATURE_MANAGER", "minimumFeatureRefreshTimeMs",
                MIN_FEATURE_FLAG_REFRESH_TIME_MS);
    }

    /**
     * The maximum permissible time for old menu client content before we are required to throw
     * it away.
     *
     * @param fm A feature manager to lookup the value in.
     * @return the maximum relevant cache lifetime for menu data.
     */
    public static int getMenuClientCacheLifetime(final FeatureManager fm) {
        // Default is 2 days = 172 800 000 ms, which still fits in an int.
        return extractIntegerFeatureValue(fm, "MENU", "cacheLifetimeMs", MENU_CACHE_LIFETIME_MS);
    }

    /**
     * Always show merch in the canary channel
     *
     * @param fm A feature manager to lookup the value in.
     * @return true if merch flows are enabled
     */
    public static boolean isMerchEnabled(final FeatureManager fm,
                                         final DebugSettingsPreferences preferences) {
        // The canary channel short-circuits, so the MERCH flag is not read there.
        return "canary".equals(preferences.getUpdateChannel()) ||
                extractBooleanFeatureValue(fm, "MERCH", "enabled", false);
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return tells the caller whether the peek tutorial should be shown.
     */
    public static boolean isPeekTutorialEnabled(final FeatureManager fm) {
        return extractBooleanFeatureValue(fm, "PEEK_TUTORIAL", "enabled", true);
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return whether the store finder summary view is shown for users of the Key app
     */
    public static boolean isStoreSummaryViewShownOnKey(final FeatureManager fm) {
        return extractBooleanFeatureValue(fm, "SHOW_KEY_STORE_FINDER", "enabled", true);
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return whether the bags button is shown for users of the Key app
     */
    public static boolean isBagFABShownOnKey(final FeatureManager fm) {
        return extractBooleanFeatureValue(fm, "SHOW_KEY_BAGS_BUTTON", "enabled", false);
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return the time, in seconds, we are willing to trust cached evaluate-customer
     * responses.
     */
    public static long getEvaluateCustomerCacheLifetimeSec(final FeatureManager fm) {
        // 8 days = 691 200 s.
        final long defaultValue = TimeUnit.SECONDS.convert(8L, TimeUnit.DAYS);
        return extractLongFeatureValue(fm, "KEY_CACHE", "evaluateCustomerCacheLifetimeSec",
                defaultValue);
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return the time, in seconds, we are willing to trust cached recognition token
     * responses.
     */
    public static long getRecognitionTokenCacheLifetimeSec(final FeatureManager fm) {
        // 30 days = 2 592 000 s.
        final long defaultValue = TimeUnit.SECONDS.convert(30L, TimeUnit.DAYS);
        return extractLongFeatureValue(fm, "KEY_CACHE", "recognitionTokenCacheLifetimeSec",
                defaultValue);
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return the number of inactive days after which background execution is disabled.
     */
    public static int getBackgroundTaskDisableAfterInactivityDays(final FeatureManager fm) {
        // Plain day count, unlike the second-based cache lifetimes in the same feature.
        return extractIntegerFeatureValue(fm, "KEY_CACHE",
                "backgroundTaskDisableAfterInactivityDays", 90);
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return the number of inactive days after which background execution becomes relaxed
     */
    public static int getBackgroundTaskRelaxAfterInactivityDays(final FeatureManager fm) {
        return extractIntegerFeatureValue(fm, "KEY_CACHE",
                "backgroundTaskRelaxAfterInactivityDays", 30);
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return the scheduling cadence for relaxed (post-inactivity threshold) mode background
     * execution.
     */
    public static long getBackgroundTaskRelaxedCadenceSec(final FeatureManager fm) {
        // Default is 7 days = 604 800 s.
        return extractLongFeatureValue(fm, "KEY_CACHE",
                "backgroundTaskRelaxedCadenceSec", TimeUnit.SECONDS.convert(7L, TimeUnit.DAYS));
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return the scheduling cadence for aggressive mode background execution.
     */
    public static long getBackgroundTaskAggressiveCadenceSec(final FeatureManager fm) {
        // Default is 12 hours = 43 200 s.
        return extractLongFeatureValue(fm, "KEY_CACHE",
                "backgroundTaskAggressiveCadenceSec", TimeUnit.SECONDS.convert(12L, TimeUnit.HOURS));
    }

    /**
     * @param fm A feature manager to lookup the value in.
     * @return the appropriate value to use in Richard for key-cx backend timeout.
     */
    public static long getKeyCxTimeoutMs(final FeatureManager fm) {
        // 2 seconds
        final long defaultValue = TimeUnit.MILLISECONDS.convert(2L, TimeUnit.SECONDS);
        // The flag is read as milliseconds; the default is 2000.
        return extractLongFeatureValue(fm, "KEY_CACHE", "keyCxTimeoutMs", defaultValue);
    }

    /**
     * Returns the receipt feedback button color to use.  If
     * there is no explicit configuration or it cannot be
     * parsed, the default of
     * R.color.trip_detail_feedback_action_background is
     * used.
     *
     * @param fm      A feature manager to lookup the value in.
     * @param context The current context.
     * @return the receipt feedback button color to use
     */
    public static int getReceiptFeedbackButtonColor(final FeatureManager fm,
                                                    final Context context) {
        final String featureKey = "feedback_button";
        // The default color is resolved from resources on every call, even when the flag supplies
        // a color.
        final int defaultColor =
                ContextCompat.getColor(context, R.color.trip_detail_feedback_action_background);
        return extractColorFeatureValue(fm, "REFUND_BUTTON_COLORS", featureKey, defaultColor);
    }

    /**
     * Returns the receipt refund button color to use.  If
     * there is no explicit configuration or it cannot be parsed, the default of
     * R.color.trip_detail_refund_action_background is
     * used.
     *
     * @param fm      A feature manager to lookup the value in.
     * @param context The current context.
     * @return the receipt refund button color to use
     */
    public static int getReceiptRefundButtonColor(final FeatureManager fm, final Context context) {
        final String featureKey = "refund_button";
        final int defaultColor =
                ContextCompat.getColor(context, R.color.trip_detail_refund_action_background);
        return extractColorFeatureValue(fm, "REFUND_BUTTON_COLORS", featureKey, defaultColor);
    }

    /**
     * Returns the suffix text to display on the Cash In App
     * card or empty string if none should be displayed
     *
     * <p>
     * Not finding a value, or the value being empty
     * will result in the empty string being returned.
     * </p>
     *
     * @param fm - A feature manager used to look up the value.
     * @return the default or overridden feature value for
     * suffix text.
     */
    public static String getCashInAppSuffixText(final FeatureManager fm) {
        final String featureKey = "suffix_text";
        final String defaultText = "";
        return extractStringFeatureValue(fm, "CASH_IN_APP", featureKey, defaultText);
    }

    /**
     * Returns the text to display on the cash in app
     * button
     *
     * <p>
     * If the feature flag value is not found or is empty,
     * the default value is R.string.payment_preference_learn_more.
     * </p>
     *
     * @param fm A feature manager to lookup the value in.
     * @param ctx A context.
     * @return the feature value from the FeatureManager or
     * default value.
     */
    public static String getCashInAppButtonText(final FeatureManager fm, final Context ctx) {
        final String featureKey = "button_text";
        final String defaultText = ctx.getString(R.string.payment_preference_learn_more);
        return extractStringFeatureValue(fm, "CASH_IN_APP", featureKey, defaultText);
    }

    /**
     * Returns the text to display on the prefix of the cash in app
     * card.
     *
     * <p>
     * This value will be the prefix_text in the feature override if the
     * value is found there.
     * </p>
     *
     * @param fm A feature manager to lookup the value in.
     * @param ctx A context.
     * @return the feature value from the FeatureManager or
     *              the default feature value for the cash in app card.
     */
    public static String getCashInAppPrefixText(final FeatureManager fm, final Context ctx) {
        final String featureKey = "prefix_text";
        final String defaultText = ctx.getString(R.string.payment_preference_prompt);
        return extractStringFeatureValue(fm, "CASH_IN_APP", featureKey, defaultText);
    }

    /**
     * Returns the time to wait before marking all promotions as viewed.
     *
     * <p>
     * This value will be the timeToMarkAllPromotionsViewed in the feature override if the
     * value is found there.
     * </p>
     *
     * @param fm A feature manager to lookup the value in.
     * @return the feature value from the FeatureManager or the default of three seconds.
     */
    public static long getTimeToMarkAllPromotionsAsViewed(final FeatureManager fm) {
        // Default is 3000 ms.
        return extractLongFeatureValue(fm, "PROMOTIONS", "timeToMarkAllPromotionsViewed",
                TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS));
    }

    /**
     * Tells us whether the Deprecation modal should be shown.
     *
     * @param fm A feature manager to lookup the value in.
     * @return A boolean describing whether the modal should be shown to the customer.
     */
    public static boolean isDeprecationModalEnabled(final FeatureManager fm) {
        return extractBooleanFeatureValue(fm, "DEPRECATION_MODAL", "enabled", false);
    }

    /**
     * Returns the deprecation modal title if found in the feature override.
     *
     * @param fm A feature manager to lookup the value in.
     * @param ctx the application context.
     * @return the feature value if found, or the default value otherwise.
     */
    public static String getDeprecationModalTitle(final FeatureManager fm, final Context ctx) {
        final String featureKey = "title";
        final String defaultText = ctx.getString(R.string.deprecation_title_default_text);
        return extractStringFeatureValue(fm, "DEPRECATION_MODAL", featureKey, defaultText);
    }

    /**
     * Returns the deprecation modal subtitle if found in the feature override.
     *
     * @param fm A feature manager to lookup the value in.
     * @param ctx A context.
     * @return the feature value if found, or the default value otherwise.
     */
    public static String getDeprecationModalSubtitle(final FeatureManager fm, final Context ctx) {
        final String featureKey = "subtitle";
        final String defaultText = ctx.getString(R.string.deprecation_subtitle_default_text);
        return extractStringFeatureValue(fm, "DEPRECATION_MODAL", featureKey, defaultText);
    }

    /**
     * Returns the deprecation modal static subtitle if found in the feature override.
     *
     * @param fm A feature manager to lookup the value in.
     * @param ctx A context.
     * @return the feature value if found, or the default value otherwise.
     */
    public static String getDeprecationModalPersistedSubtitle(final FeatureManager fm, final Context ctx) {
        final String featureKey = "subtitle_persistent";
        final String defaultText = ctx.getString(R.string.deprecation_subtitle_persistent_default_text);
        return extractStringFeatureValue(fm, "DEPRECATION_MODAL", featureKey, defaultText);
    }

    /**
     * Returns the deprecation modal message if found in the feature override.
     *
     * @param fm A feature manager to lookup the value in.
     * @param ctx A context.
     * @return the feature value if found, or the default value otherwise.
     */
    public static String getDeprecationModalMessage(final FeatureManager fm, final Context ctx) {
        final String featureKey = "message";
        final String defaultText = ctx.getString(R.string.deprecation_message_default_text);
        return extractStringFeatureValue(fm, "DEPRECATION_MODAL", featureKey, defaultText);
    }

    /**
     * Returns the deprecation modal button text if found in the feature override.
     *
     * @param fm A feature manager to lookup the value in.
     * @param ctx A context.
     * @return the feature value if found, or the default value otherwise.
     */
    public static String getDeprecationModalButton(final FeatureManager fm, final Context ctx) {
        final String featureKey = "button_text";
        final String defaultText = ctx.getString(R.string.go_to_amazon_app_button_string);
        return extractStringFeatureValue(fm, "DEPRECATION_MODAL", featureKey, defaultText);
    }

    /**
     * Returns the deprecation modal persistency flag if found in the feature override.
     *
     * @param fm A feature manager to lookup the value in.
     * @param ctx A context.
     * @return the feature value if found, or the default value otherwise.
     */
    public static boolean getDeprecationModalIsPersistent(final FeatureManager fm, final Context ctx) {
        return extractBooleanFeatureValue(fm, "DEPRECATION_MODAL", "isPersistent", false);
    }

    /**
     * Two-level lookup, feature name then key; a missing level returns the default.
     */
    static boolean extractBooleanFeatureValue(final FeatureManager fm, final String featureName,
                                              final String featureKey, final boolean defaultValue) {
        final Map<String, Map<String, String>> activeFeatures = fm.getActiveFeatures();
        final Map<String, String> valueMap = activeFeatures.get(featureName);
        if (valueMap == null) {
            return defaultValue;
        }
        final String stringValue = valueMap.get(featureKey);
        if (stringValue == null) {
            return defaultValue;
        }
        // Trimmed and compared case-insensitively. With default true, " FALSE " gives false, while
        // "no" or "0" still give true.
        final String trimmedValue = stringValue.trim();
        // Only the explicit opposite of the default flips the result
        return Boolean.toString(!defaultValue).equalsIgnoreCase(trimmedValue) ^ defaultValue;
    }

    static int extractIntegerFeatureValue(final FeatureManager fm, final String featureName,
                                          final String featureKey, final int defaultValue) {
        final Map<String, Map<String, String>> activeFeatures = fm.getActiveFeatures();
        final Map<String, String> valueMap = activeFeatures.get(featureName);
        if (valueMap == null) {
            return defaultValue;
        }
        final String stringValue = valueMap.get(featureKey);
        if (stringValue == null) {
            return defaultValue;
        }

        try {
            // No trimming here, so "75 " falls back to the default. Values outside int range also
            // fail to parse and fall back.
            return Integer.parseInt(stringValue);
        } catch (final NumberFormatException e) {
            // Logs the feature name, key and raw value through dCheck, then falls back to the
            // default.
            AndroidUtils.dCheck(
                    LOGGER,
                    "Invalid integer format for feature flag {}::{} ({})",
                    featureName,
                    featureKey,
                    stringValue,
                    e);
            return defaultValue;
        }
    }

    static long extractLongFeatureValue(final FeatureManager fm, final String featureName,
                                        final String featureKey, final long defaultValue) {
        final Map<String, Map<String, String>> activeFeatures = fm.getActiveFeatures();
        final Map<String, String> valueMap = activeFeatures.get(featureName);
        if (valueMap == null) {
            return defaultValue;
        }
        final String stringValue = valueMap.get(featureKey);
        if (stringValue == null) {
            return defaultValue;
        }
        try {
            // Untrimmed as well; text or out-of-range numbers fall back to the default.
            return Long.parseLong(stringValue);
        } catch (final NumberFormatException e) {
            AndroidUtils.dCheck(
                    LOGGER,
                    "Invalid long format for feature flag {}::{} ({})",
                    featureName,
                    featureKey,
                    stringValue,
                    e);
            return defaultValue;
        }
    }

    static int extractColorFeatureValue(final FeatureManager fm, final String featureName,
                                        final String featureKey, final int defaultColor) {
        final Map<String, Map<String, String>> activeFeatures = fm.getActiveFeatures();
        final Map<String, String> valueMap = activeFeatures.get(featureName);
        if (valueMap == null) {
            return defaultColor;
        }
        final String stringValue = valueMap.get(featureKey);
        if (stringValue == null) {
            return defaultColor;
        }
        try {
            // Catches any Exception, so every failure of Color.parseColor yields the default
            // color.
            return Color.parseColor(stringValue);
        } catch (final Exception e) {
            AndroidUtils.dCheck(
                    LOGGER,
                    "Invalid color format for feature flag {}::{} ({})",
                    featureName,
                    featureKey,
                    stringValue,
                    e);
            return defaultColor;
        }
    }

    static String extractStringFeatureValue(final FeatureManager fm, final String featureName,
                                            final String featureKey, final String defaultValue) {
        final Map<String, Map<String, String>> activeFeatures = fm.getActiveFeatures();
        final Map<String, String> valueMap = activeFeatures.get(featureName);
        if (valueMap == null) {
            return defaultValue;
        }

        final String value = valueMap.get(featureKey);
        // An empty value counts as absent, so a flag cannot replace a non-empty default with "". A
        // non-empty value is returned untrimmed.
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Prevents instances; all members are static.
     */
    private FeatureHelper() {
        // Only static helper methods here!
    }
}
