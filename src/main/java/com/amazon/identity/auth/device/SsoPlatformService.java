package com.amazon.identity.auth.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

/**
 * The "sso_platform" service of AppContext. The platform is the device's own sign-in, shared by
 * every app; it is there when another package on the device declares the permission it guards its
 * account-change broadcast with.
 */
class SsoPlatformService {
    private static final String TAG = "SsoPlatformService";
    private static final String ACCOUNT_CHANGED_PERMISSION = "com.amazon.dcp.sso.permission.account.changed";

    private final Context mContext;

    SsoPlatformService(final Context context) {
        this.mContext = context;
    }

    boolean isAvailable() {
        return getPlatformPackage() != null;
    }

    /**
     * The package of the platform, or null when the device has none.
     */
    String getPlatformPackage() {
        final PermissionInfo permission;
        try {
            permission = mContext.getPackageManager().getPermissionInfo(ACCOUNT_CHANGED_PERMISSION, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (permission.packageName == null || permission.packageName.equals(mContext.getPackageName())) {
            return null;
        }
        Logger2.info(TAG, "Sign-in platform: " + permission.packageName);
        return permission.packageName;
    }
}
