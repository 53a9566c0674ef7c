// Stand-in for the sign-in library's DeviceDataStore (com.amazon.identity.auth.device.api, not served by any registry): data of the device.
package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Holds the device serial number of the stand-in: made once, then kept with the account data.
 */
public class DeviceDataStore {
    static final String DEVICE_SERIAL_NUMBER = "Device Serial Number";

    private final LocalAccountStore store;

    private DeviceDataStore(final Context context) {
        store = LocalAccountStore.get(context);
    }

    public static DeviceDataStore getInstance(final Context context) {
        return new DeviceDataStore(context);
    }

    /** The value for a key, or null for a key the device does not hold. */
    public String getValue(final String key) {
        return DEVICE_SERIAL_NUMBER.equals(key) ? store.getDeviceSerialNumber() : null;
    }
}
