package com.amazon.identity.auth.device;

import org.json.JSONObject;

final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The string under the key; the default when the key is missing or holds JSON null (which
     * optString would give as "null").
     */
    static String getStringOrDefault(final JSONObject json, final String key, final String defaultValue) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }
}
