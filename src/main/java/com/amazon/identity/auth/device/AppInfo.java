package com.amazon.identity.auth.device;

import android.content.pm.PackageInfo;

/**
 * Facts about the app the library runs in.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The app's version name, or null before the library has its AppContext or when the package
     * cannot be read.
     */
    static String getAppVersion() {
        final AppContext context = AppContext.getInstance();
        if (context == null) {
            return null;
        }
        final PackageInfo packageInfo = PackageUtils2.getPackageInfo(context, context.getPackageName());
        return packageInfo == null ? null : packageInfo.versionName;
    }
}
