package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.api.DeviceDataStore;

/**
 * The "dcp_device_info" service of AppContext: the device's identity, as the device data store
 * holds it.
 */
class DeviceInfoService {
    private final Context mContext;

    DeviceInfoService(final Context context) {
        this.mContext = context;
    }

    /**
     * The device serial number, or null when the device holds none.
     */
    String getDeviceIdentifier() {
        return DeviceDataStore.getInstance(mContext).getValue("Device Serial Number");
    }
}
