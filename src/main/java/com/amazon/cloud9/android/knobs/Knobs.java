package com.amazon.cloud9.android.knobs;

import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for retrieving knobs values
 */
public class Knobs {

    private Knobs() {
        super();
    }

    /**
     * Retrieve a string knob, returning null if the string is missing or empty
     *
     * @param key knob name
     * @return the string value of the knob, or null if it's missing or empty
     */
    public static String get(String key) {
        // The "" default makes missing and empty knobs both return null.
        return emptyToNull(Knobs.get(key, ""));
    }

    /**
     * Retrieve a string knob, returning the default value if the string is missing
     *
     * @param key knob name
     * @param def default value if missing
     * @return value of the knob, or the default
     */
    public static String get(String key, String def) {
        // An override wins even when empty; def is used only when neither source has a value.
        return  firstNonNull(overrides.get(key), SystemProperties.get(key, def));
    }


    /**
     * Retrieves a boolean knob, defaulting to the given value
     *
     * @param key knob name
     * @param def default value
     * @return boolean value of the knob
     */
    public static boolean get(String key, boolean def) {
        // Anything but "true" in any case reads as false, so "1" gives false, not def.
        return Boolean.parseBoolean(Knobs.get(key, Boolean.toString(def)));
    }

    /**
     * Retrieves an integer knob, defaulting to the given value
     *
     * @param key knob name
     * @param def default value
     * @return integer value of the knob
     */
    public static int get(String key, int def) {
        // A present non-numeric value throws NumberFormatException instead of yielding def.
        return Integer.parseInt(Knobs.get(key, Integer.toString(def)));
    }

    /**
     * Retrieves a long knob, defaulting to the given value
     *
     * @param key knob name
     * @param def default value
     * @return long value of the knob
     */
    public static long get(String key, long def) {
        return Long.parseLong(Knobs.get(key, Long.toString(def)));
    }

    /**
     * Stores every entry of the bundle as an override that takes precedence
     * over the system property of the same name.
     */
    public static void initialize(Bundle extras) {
        for (String key : extras.keySet()) {
            // getString gives null for non-string values; that null is stored, and firstNonNull
            // then falls back to the property. Repeat calls add or replace, never clear.
            overrides.put(key, extras.getString(key));
        }
        for (String key : extras.keySet()) {
            Log.i("AmazonCloud9.Knobs", "set " + key + " to " + extras.getString(key));
        }
    }

    private static final Map<String, String> overrides = new HashMap<String, String>();

    private static <E> E firstNonNull(E a, E b) {
        return a == null ? b : a;
    }

    private static String emptyToNull(String string) {
        return string == null || string.isEmpty() ? null : string;
    }

}
