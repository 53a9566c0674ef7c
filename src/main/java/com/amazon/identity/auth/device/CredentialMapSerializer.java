/*
 * Converts a two-level map (outer key to a string-to-string map) into a JSON object whose values
 * are JSON objects, and parses that form back into nested HashMaps. A null or empty map serializes
 * to null, and a null string parses to null. Malformed JSON in fromJson returns the entries read
 * before the failure instead of throwing.
 */
package com.amazon.identity.auth.device;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for credential map serialization.
 */
public final class CredentialMapSerializer {
    private static final String TAG = "com.amazon.identity.auth.device.iy";

    private CredentialMapSerializer() {
        // Default constructor
    }

    /**
     * Converts credential Map to a String.
     */
    public static String toJson(final Map<String, Map<String, String>> credentialMap) {
        // An empty map returns null rather than the text {}, so passing that output to fromJson
        // also gives null, not an empty map.
        if (credentialMap == null  ||  credentialMap.size() == 0) {
            return null;
        }
        try {
            final JSONObject jsonCredentialMap = new JSONObject();
            for (final Map.Entry<String, Map<String, String>> deviceTypeMapEntry : credentialMap.entrySet())  {
                final JSONObject jsonDeviceTypeMap = new JSONObject();

                final Map<String, String> deviceTypeMap = deviceTypeMapEntry.getValue();
                // putOpt skips an entry whose key or value is null, so such credentials are left
                // out of the JSON without any error.
                for (final Map.Entry<String, String> credential : deviceTypeMap.entrySet())  {
                    // Ignoring object returned from putOpt
                    jsonDeviceTypeMap.putOpt(credential.getKey(), credential.getValue());
                }

                jsonCredentialMap.put(deviceTypeMapEntry.getKey(), jsonDeviceTypeMap);
            }
            return jsonCredentialMap.toString();
        } catch (JSONException e) {
            // Any JSONException, such as from a null outer key, is rethrown unchecked, so callers
            // of toJson get a RuntimeException rather than null.
            throw new RuntimeException(e);
        }
    }



    /**
     * Converts credential String to a map.
     */
    public static Map<String, Map<String, String>> fromJson(final String credentialMapString) {
        if (credentialMapString == null) {
            return null;
        }

        final Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        try {
            final JSONObject jsonCredentialMap = new JSONObject(credentialMapString);
            final Iterator<String> devices = jsonCredentialMap.keys();

            while (devices.hasNext()) {
                final String device = devices.next();

                // getJSONObject throws if a device's value is not an object, which ends the whole
                // parse there. Devices already stored in result are kept, but the device being
                // read is lost, because it is put into result only after its inner loop completes.
                final JSONObject jsonCredentials = jsonCredentialMap.getJSONObject(device);
                final Iterator<String> jsonCredentialKeys = jsonCredentials.keys();

                final Map<String, String> credentials = new HashMap<String, String>();
                while (jsonCredentialKeys.hasNext()) {
                    final String jsonCredentialKey = jsonCredentialKeys.next();

                    final String credentialValue = jsonCredentials.getString(jsonCredentialKey);
                    credentials.put(jsonCredentialKey, credentialValue);
                }
                result.put(device, credentials);
            }
        } catch (JSONException e) {
            //  Ignore an erroneous credential map and return what was parsed so far.
            Logger2.warn(TAG, "CredentialMapSerializer.toMap failed - ignoring the credentials received: %s", e);
        }
        return result;
    }
}
