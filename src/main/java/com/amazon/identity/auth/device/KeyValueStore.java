package com.amazon.identity.auth.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept on the device under a namespace (such as an account's directed id) and a key.
 */
public class KeyValueStore {
    private static final String PREFERENCES = "identity_key_value_store";

    private final SharedPreferences mPreferences;

    public KeyValueStore(final Context context) {
        this.mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The value, or null when none is kept.
     */
    public String get(final String namespace, final String key) {
        return mPreferences.getString(entry(namespace, key), null);
    }

    /**
     * Keeps the value; a null value removes the entry.
     */
    public void put(final String namespace, final String key, final String value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        if (value == null) {
            editor.remove(entry(namespace, key));
        } else {
            editor.putString(entry(namespace, key), value);
        }
        editor.apply();
    }

    private static String entry(final String namespace, final String key) {
        return namespace + "#" + key;
    }
}
