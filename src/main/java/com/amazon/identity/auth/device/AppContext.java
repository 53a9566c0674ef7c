package com.amazon.identity.auth.device;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's application context, through which the library reaches its own services:
 * "dcp_device_info" (DeviceInfoService) and "sso_platform" (SsoPlatformService). Any other name
 * goes to the Android system services. There is one per process.
 */
public class AppContext extends ContextWrapper {
    static final String DEVICE_INFO_SERVICE = "dcp_device_info";
    static final String SSO_PLATFORM_SERVICE = "sso_platform";

    private static AppContext sInstance;

    private final Map<String, Object> mServices = new HashMap<String, Object>();

    private AppContext(final Context base) {
        super(base);
    }

    /**
     * The process's AppContext, made from the first context passed here.
     */
    public static synchronized AppContext fromContext(final Context context) {
        if (context instanceof AppContext) {
            return (AppContext) context;
        }
        if (sInstance == null) {
            final Context application = context.getApplicationContext();
            sInstance = new AppContext(application == null ? context : application);
        }
        return sInstance;
    }

    /**
     * The process's AppContext, or null before the first fromContext.
     */
    static synchronized AppContext getInstance() {
        return sInstance;
    }

    @Override
    public Object getSystemService(final String name) {
        if (DEVICE_INFO_SERVICE.equals(name) || SSO_PLATFORM_SERVICE.equals(name)) {
            synchronized (mServices) {
                Object service = mServices.get(name);
                if (service == null) {
                    service = DEVICE_INFO_SERVICE.equals(name) ? new DeviceInfoService(this) : new SsoPlatformService(this);
                    mServices.put(name, service);
                }
                return service;
            }
        }
        return super.getSystemService(name);
    }
}
