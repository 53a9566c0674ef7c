package com.amazon.identity.auth.device;

import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device metadata a token request carries: the device, its OS and the calling app.
 */
final class DeviceMetadataBuilder {

    private DeviceMetadataBuilder() {
    }

    /**
     * @param packageInfo the calling app's package, or null when it cannot be read
     * @param deviceSerial the device serial number, or null
     * @param authConfig the settings of the request the metadata goes with; they add nothing to it
     */
    static JSONObject build(final AppContext context, final PackageInfo packageInfo, final String deviceSerial,
                            final AuthConfig authConfig) throws JSONException {
        final JSONObject metadata = new JSONObject();
        metadata.putOpt("device_serial", deviceSerial);
        metadata.put("device_model", Build.MODEL);
        metadata.put("manufacturer", Build.MANUFACTURER);
        metadata.put("os_version", Build.VERSION.RELEASE);
        metadata.put("sdk_version", Build.VERSION.SDK_INT);
        metadata.put("app_package", context.getPackageName());
        if (packageInfo != null) {
            metadata.put("app_version_code", packageInfo.versionCode);
            metadata.putOpt("app_version_name", packageInfo.versionName);
        }
        return metadata;
    }
}
